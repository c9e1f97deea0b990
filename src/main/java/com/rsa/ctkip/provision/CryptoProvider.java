/*
 * Contract for a crypto engine that reports readiness, is set up from configuration bytes, and
 * transforms data using a send key and a receive key held as BigNumbers.
 */
package com.rsa.ctkip.provision;

import com.rsa.crypto.math.BigNumber;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

public abstract interface CryptoProvider
{
  public abstract boolean isReady();

  public abstract void initialize(byte[] configData)
    throws CryptoInitializationException, EncryptFailException;

  public abstract byte[] process(byte[] data, BigNumber sendKey, BigNumber recvKey)
    throws CryptoInitializationException, InvalidParameterException;
}
