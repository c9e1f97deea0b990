/*
 * Extends the standard p, q, g DSA parameters with three values from their generation; the
 * constructor stores all of them without checks and each getter returns its field unchanged.
 */
package com.rsa.jsafe.security.spec;

import java.math.BigInteger;
import java.security.spec.DSAParameterSpec;

/**
 * DSA domain parameters with the generator index, seed and counter of their generation.
 */
public class DSADomainParameterGenerationSpec extends DSAParameterSpec {

    private final BigInteger index;
    /**
     * Held as the caller's array, not a copy; getSeedBytes returns the same instance.
     */
    private final byte[] seedBytes;
    private final int counter;

    public DSADomainParameterGenerationSpec(BigInteger p, BigInteger q, BigInteger g, BigInteger index, byte[] seedBytes, int counter) {
        super(p, q, g);
        this.index = index;
        this.seedBytes = seedBytes;
        this.counter = counter;
    }

    public BigInteger getIndex() {
        return index;
    }

    public byte[] getSeedBytes() {
        return seedBytes;
    }

    public int getCounter() {
        return counter;
    }
}
