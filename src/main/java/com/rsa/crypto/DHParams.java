/*
 * PQG parameters plus J, a seed, a counter and a maximum exponent length.
 */
package com.rsa.crypto;

public interface DHParams extends PQGParams {
    BigNum getJ();

    byte[] getSeed();

    int getCounter();

    int getMaxExponentLen();
}
