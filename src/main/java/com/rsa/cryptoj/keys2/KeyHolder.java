/*
 * Serializable crypto object that stores and returns a KeyWrapException record and reports a size
 * as a long.
 */
package com.rsa.cryptoj.keys2;

import com.rsa.cryptoj.keys.KeyWrapException;
import java.io.Serializable;

public abstract interface KeyHolder extends CryptoObject, Serializable
{
  public abstract void setRecord(KeyWrapException record);

  public abstract long getSize();

  public abstract KeyWrapException getRecord();
}
