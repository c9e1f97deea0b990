package com.rsa.crypto.core;

/**
 * Marks a key usable by a CipherEngine.
 */
public interface CryptoKey
{
}
