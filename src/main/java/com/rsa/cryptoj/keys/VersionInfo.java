/*
 * Reports fixed version and build strings. Every value is a literal repeated across methods, so a
 * change must edit each one together. The numeric form folds the dotted version into one decimal.
 */
package com.rsa.cryptoj.keys;

public final class VersionInfo
{
   private VersionInfo()
   {
   }

   public static String getVersion()
   {
      return "6.2.5";
   }

   public static double getVersionNumber()
   {
      // The dotted version 6.2.5 is written as the double 6.25.
      return 6.25;
   }

   /**
    * Joins a product tag, the version, the build date and the build number with spaces. The date
    * and number must match getBuildDate and getBuildNumber.
    */
   public static String getFullName()
   {
      return new StringBuffer()
         .append("CRYPTOJ ")
         .append("6.2.5")
         .append(" ")
         .append("20190730")
         .append(" ")
         .append("1212")
         .toString();
   }

   public static String getProductName()
   {
      return new StringBuffer()
         .append("Crypto-J ")
         .append("6.2.5")
         .toString();
   }

   public static String getBuildDate()
   {
      return "20190730";
   }

   public static String getBuildNumber()
   {
      return "1212";
   }
}
