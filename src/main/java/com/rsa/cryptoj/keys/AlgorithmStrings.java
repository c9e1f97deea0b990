/*
 * Checks and formats algorithm-name parts. Part-count and name checks throw
 * JSAFE_UnimplementedException whose message carries the offending name. The input-parameter
 * checks skip the first entry of an option list, its family name, and throw
 * JSAFE_InvalidParameterException.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_UnimplementedException;

public class AlgorithmStrings
{
   /**
    * Formats the allowed counts for an error message. A single value prints alone. Otherwise each
    * value but the last is followed by ", " and the last is preceded by " or ".
    */
   private static String formatOptions(int[] options)
   {
      if (options.length == 1)
      {
         return new StringBuffer()
            .append("")
            .append(options[0])
            .toString();
      }
      StringBuffer buffer = new StringBuffer();
      int index;
      for (index = 0; index < options.length - 1; index++)
      {
         buffer.append(options[index]);
         buffer.append(", ");
      }
      buffer.append(" or ").append(options[index]);
      return buffer.toString();
   }

   /**
    * Joins with "/" and puts no separator after the last part. An empty array yields "", and a
    * single part yields itself.
    */
   public static String joinAlgorithmParts(String[] parts)
   {
      StringBuffer buffer = new StringBuffer();
      int index;
      for (index = 0; index < parts.length - 1; index++)
      {
         buffer.append(parts[index]);
         buffer.append("/");
      }
      // Guards the empty array, where the loop never runs and index stays 0.
      if (index < parts.length)
      {
         buffer.append(parts[index]);
      }
      return buffer.toString();
   }

   public static void checkParamCount(int expected, String[] parts)
      throws JSAFE_UnimplementedException
   {
      if (expected != parts.length)
      {
         throw new JSAFE_UnimplementedException(new StringBuilder()
            .append("Algorithm not supported: ")
            .append(joinAlgorithmParts(parts))
            .toString());
      }
   }

   /**
    * Comparison ignores case. The message names the actual value, not the expected one.
    */
   public static void checkAlgorithmName(String expected, String name)
      throws JSAFE_UnimplementedException
   {
      if (!expected.equalsIgnoreCase(name))
      {
         throw new JSAFE_UnimplementedException(new StringBuilder()
            .append("Algorithm not supported: ")
            .append(name)
            .toString());
      }
   }

   public static void checkParamCountOneOf(int[] allowed, String[] parts)
      throws JSAFE_UnimplementedException
   {
      for (int index = 0; index < allowed.length; index++)
      {
         if (parts.length == allowed[index])
         {
            return;
         }
      }
      throw new JSAFE_UnimplementedException(new StringBuilder()
         .append("Algorithm not supported: ")
         .append(joinAlgorithmParts(parts))
         .toString());
   }

   /**
    * params[0] is the option's family name, so {"PKIXPBE", "1000"} passes with expected 1.
    */
   public static void checkInputParamCount(int expected, String[] params)
      throws JSAFE_InvalidParameterException
   {
      if (expected != params.length - 1)
      {
         throw new JSAFE_InvalidParameterException(new StringBuilder()
            .append("Incorrect number of parameters: expected ")
            .append(expected)
            .toString());
      }
   }

   public static void checkInputParamCountOneOf(int[] allowed, String[] params)
      throws JSAFE_InvalidParameterException
   {
      for (int index = 0; index < allowed.length; index++)
      {
         // Example: with allowed {0, 1, 2}, {"PKCS5PBE"} through {"PKCS5PBE", "1000", "128"} pass,
         // and a fourth entry throws.
         if (params.length - 1 == allowed[index])
         {
            return;
         }
      }
      throw new JSAFE_InvalidParameterException(new StringBuilder()
         .append("Incorrect number of parameters: expected ")
         .append(formatOptions(allowed))
         .toString());
   }
}
