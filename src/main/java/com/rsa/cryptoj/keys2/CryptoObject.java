package com.rsa.cryptoj.keys2;

/**
 * Marks the objects of this package that carry key material or its description.
 */
public interface CryptoObject {
}
