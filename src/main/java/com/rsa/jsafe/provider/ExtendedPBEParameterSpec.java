package com.rsa.jsafe.provider;

import javax.crypto.spec.PBEParameterSpec;

/**
 * PBE parameters that also carry the IV of the cipher.
 */
public class ExtendedPBEParameterSpec extends PBEParameterSpec {

    private final byte[] iv;

    public ExtendedPBEParameterSpec(byte[] salt, int iterationCount, byte[] iv) {
        super(salt, iterationCount);
        // The IV is kept and returned without copying, whereas PBEParameterSpec clones the salt.
        this.iv = iv;
    }

    public byte[] getIV() {
        return iv;
    }
}
