package com.rsa.crypto.keys;

import com.rsa.crypto.math.BigNumber;

/**
 * Holds a modulus and one exponent; the same type serves as public or private key.
 */
public final class RsaKey extends KeyBase
{
    /**
     * Creates an instance of the RsaKey
     */
    public RsaKey(BigNumber modulus, BigNumber exponent)
    {
        super();
        // Fields are stored by reference and are public, so callers can change them later.
        this.modulus = modulus;
        this.exponent = exponent;
    }

    /** The RSA modulus */
    public BigNumber modulus;

    /** The RSA exponent */
    public BigNumber exponent;
}
