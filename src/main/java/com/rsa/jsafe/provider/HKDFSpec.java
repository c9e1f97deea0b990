package com.rsa.jsafe.provider;

import java.security.spec.KeySpec;

/**
 * Derives a key with HKDF: input keying material, salt, info, IV, output length in bits, and whether only the expand step runs.
 */
public class HKDFSpec implements KeySpec {

    private final byte[] ikm;
    private final byte[] salt;
    private final byte[] otherInfo;
    private final byte[] iv;
    private final int keyLength;
    private final boolean justExpand;

    public HKDFSpec(byte[] ikm, byte[] salt, byte[] otherInfo, byte[] iv, int keyLength, boolean justExpand) {
        // None of the arrays is copied, so later changes by the caller show through.
        this.ikm = ikm;
        this.salt = salt;
        this.otherInfo = otherInfo;
        this.iv = iv;
        // In bits: 32 bytes of output is 256.
        this.keyLength = keyLength;
        // When true, only the expand step runs, as the class comment states.
        this.justExpand = justExpand;
    }

    public byte[] getIkm() {
        return ikm;
    }

    public byte[] getSalt() {
        return salt;
    }

    public byte[] getOtherInfo() {
        return otherInfo;
    }

    public byte[] getIv() {
        return iv;
    }

    public int getKeyLength() {
        return keyLength;
    }

    public boolean justExpand() {
        return justExpand;
    }
}
