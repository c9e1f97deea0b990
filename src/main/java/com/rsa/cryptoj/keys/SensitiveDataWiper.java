package com.rsa.cryptoj.keys;

import com.rsa.crypto.SensitiveData;

/**
 * A utility class to handle clearing and zeroization of sensitive data including
 * <UL><LI>Clearing contents of byte, char, int, long and short arrays</LI>
 * <LI>Clearing contents of arrays of byte arrays</LI>
 * <LI>Clearing contents of objects that implement
 *     {@link com.rsa.crypto.SensitiveData}</LI>
 * </UL>
 */
public class SensitiveDataWiper
{
  /**
   * Clears sensitive data contained in an object via its <code>clearSensitiveData</code>
   * method.  If a <code>null</code> object reference is provided, this method does nothing.
   * @param sd an object that implements {@link com.rsa.crypto.SensitiveData SensitiveData}
   */
  public static void clearSensitive(SensitiveData sd)
  {
    // Null is tolerated here; other exceptions from clearSensitiveData propagate to the caller.
    if(sd != null)
      sd.clearSensitiveData();
  }

  /**
   * Clears an array of bytes by zeroing its contents.
   * If a <code>null</code> byte array is provided, this method does nothing.
   * @param d a byte array
   */
  public static void clear(byte[] d)
  {
    ArrayZeroizer.zeroize(d);
  }

  /**
   * Clears an array of characters by zeroing its contents.
   * If a <code>null</code> character array is provided, this method does nothing.
   * @param d a char array
   */
  public static void clear(char[] d)
  {
    ArrayZeroizer.zeroize(d);
  }

  /**
   * Clears an array of integers by zeroing its contents.
   * If a <code>null</code> integer array is provided, this method does nothing.
   * @param d a integer array
   */
  public static void clear(int[] d)
  {
    ArrayZeroizer.zeroize(d);
  }

  /**
   * Clears an array of longs by zeroing its contents.
   * If a <code>null</code> long array is provided, this method does nothing.
   * @param d a long array
   */
  public static void clear(long[] d)
  {
    ArrayZeroizer.zeroize(d);
  }

  /**
   * Clears an array of short integers by zeroing its contents.
   * If a <code>null</code> short array is provided, this method does nothing.
   * @param d a short array
   */
  public static void clear(short[] d)
  {
    ArrayZeroizer.zeroize(d);
  }

  /**
   * Clears a 2D array of bytes by zeroing each of its separate 1D
   * array contents.
   * If a <code>null</code> array is provided, this method does nothing.
   * @param d an array of byte arrays
   */
  public static void clear(byte[][] d)
  {
    ArrayZeroizer.zeroize(d);
  }
}
