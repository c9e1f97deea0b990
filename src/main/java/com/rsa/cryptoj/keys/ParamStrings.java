package com.rsa.cryptoj.keys;

import com.rsa.crypto.InvalidAlgorithmParameterException;

import java.util.StringTokenizer;

/**
 * Splits algorithm name strings and parses a dash-separated list of integers from them.
 */
public class ParamStrings
{
  public static String[] splitOnSlash(String algName)
  {
    return split(algName, "/");
  }

  public static String[] split(String string, String regex)
  {
    // String.split treats the separator as a regular expression.
    return string.split(regex);
  }

  /**
   * Parse errors surface as InvalidAlgorithmParameterException.
   */
  public static int[] parseIntArray(String paramPart)
  {
    try
    {
      return parseDashedInts(paramPart);
    }
    catch (CryptoJException e)
    {
      throw new InvalidAlgorithmParameterException(e.getMessage());
    }
  }

  private static int[] parseDashedInts(String str)
  {
    // The first token is skipped, and each remaining token is parsed as decimal, or as hex after a
    // 0x or 0X prefix; for example "EC-256-0x10" gives {256, 16}. The input needs at least one
    // token, because an empty string makes the array size -1.
    StringTokenizer tokenizer = new StringTokenizer(str, "-");
    int len = tokenizer.countTokens() - 1;
    int[] result = new int[len];

    tokenizer.nextToken();

    for (int i = 0; i < result.length; i++)
    {
      String token = tokenizer.nextToken();
      int radix = 10;

      if (token.startsWith("0x") || token.startsWith("0X"))
      {
        token = token.substring(2, token.length());
        radix = 16;
      }

      try
      {
        result[i] = Integer.parseInt(token, radix);
      }
      catch (NumberFormatException e)
      {
        throw new CryptoJException(e.getMessage());
      }
    }

    return result;
  }
}
