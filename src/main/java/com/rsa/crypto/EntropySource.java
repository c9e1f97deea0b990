/*
 * Supplies seed bytes; generateSeed is given the number of bytes wanted.
 */
package com.rsa.crypto;

public interface EntropySource {
    byte[] generateSeed(int numBytes);
}
