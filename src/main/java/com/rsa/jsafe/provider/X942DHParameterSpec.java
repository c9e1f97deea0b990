package com.rsa.jsafe.provider;

import java.math.BigInteger;
import javax.crypto.spec.DHParameterSpec;

/**
 * X9.42 DH domain parameters: P and G with the subprime Q, and the optional J, seed and counter of their generation.
 */
public class X942DHParameterSpec extends DHParameterSpec {

    private final BigInteger q;
    private final BigInteger j;
    private final byte[] seed;
    private final BigInteger pGenCounter;

    /**
     * q, j, seed and counter are stored as given and not checked against p and g. The seed array
     * stays shared with the caller.
     */
    public X942DHParameterSpec(BigInteger p, BigInteger g, BigInteger q, BigInteger j, byte[] seed, BigInteger pGenCounter) {
        super(p, g);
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
