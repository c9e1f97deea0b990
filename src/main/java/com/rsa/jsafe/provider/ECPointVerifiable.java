package com.rsa.jsafe.provider;

import java.security.spec.ECPoint;

/**
 * An EC generator point with the seed and digest it was generated from, so it can be verified.
 */
public class ECPointVerifiable extends ECPoint {

    private final byte[] seed;
    private final String digest;

    public ECPointVerifiable(ECPoint point, byte[] seed, String digest) {
        // ECPoint rejects null coordinates, so the point at infinity cannot be wrapped.
        super(point.getAffineX(), point.getAffineY());
        // The seed is stored and returned without copying.
        this.seed = seed;
        this.digest = digest;
    }

    public byte[] getSeed() {
        return seed;
    }

    public String getDigest() {
        return digest;
    }
}
