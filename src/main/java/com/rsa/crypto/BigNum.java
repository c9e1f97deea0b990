package com.rsa.crypto;

/**
 * A big unsigned number as held by a crypto module.
 */
public interface BigNum {
    /** Big-endian octets without a sign byte. */
    byte[] toOctetString();

    int getBitLength();
}
