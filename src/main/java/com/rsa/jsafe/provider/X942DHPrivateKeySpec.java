/*
 * Carries an X9.42 DH private value with p and g in the inherited DHPrivateKeySpec, plus four
 * generation values in final fields that the constructor stores without checks and the getters
 * return unchanged.
 */
package com.rsa.jsafe.provider;

import java.math.BigInteger;
import javax.crypto.spec.DHPrivateKeySpec;

/**
 * An X9.42 DH private key: X with the X9.42 domain parameters.
 */
public class X942DHPrivateKeySpec extends DHPrivateKeySpec {

    private final BigInteger q;
    private final BigInteger j;
    /**
     * The seed array is kept as passed, so getSeed hands back that same instance.
     */
    private final byte[] seed;
    private final BigInteger pGenCounter;

    public X942DHPrivateKeySpec(BigInteger x, BigInteger p, BigInteger g, BigInteger q, BigInteger j, byte[] seed, BigInteger pGenCounter) {
        super(x, p, g);
        this.q = q;
        this.j = j;
        this.seed = seed;
        this.pGenCounter = pGenCounter;
    }

    public BigInteger getQ() {
        return q;
    }

    public BigInteger getJ() {
        return j;
    }

    public byte[] getSeed() {
        return seed;
    }

    public BigInteger getPGenCounter() {
        return pGenCounter;
    }
}
