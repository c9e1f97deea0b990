/*
 * PQG parameters plus the seed, the counter and a digest name.
 */
package com.rsa.crypto;

public interface DSAParams extends PQGParams {
    byte[] getSeed();

    int getCounter();

    String getDigest();
}
