package com.rsa.crypto.core;

/**
 * Thrown by a CipherEngine for input it can't process.
 */
public class CryptoException2 extends RuntimeException
{
    /**
     * Unchecked, so doFinal callers need not declare or catch it.
     */
    public CryptoException2(String message)
    {
        super(message);
    }
}
