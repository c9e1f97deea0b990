/*
 * Single operation turning one byte array into another.
 */
package com.rsa.cryptoj.keys;

public abstract interface ByteTransform
{
  public abstract byte[] process(byte[] data);
}
