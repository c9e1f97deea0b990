package com.rsa.crypto;

/**
 * A point on an elliptic curve, as unsigned big-endian coordinates.
 */
public interface ECPoint {
    byte[] getX();

    byte[] getY();

    /** The uncompressed point encoding (0x04 || X || Y). */
    byte[] getEncoded();
}
