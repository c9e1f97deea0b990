package com.rsa.jsafe.provider;

import java.security.spec.KeySpec;

/**
 * A key for a PKCS #11 device given as its encoding.
 */
public class PKCS11EncodedKeySpec implements KeySpec {

    private final byte[] encoded;

    public PKCS11EncodedKeySpec(byte[] encoded) {
        // The encoding is stored and returned without copying.
        this.encoded = encoded;
    }

    public byte[] getEncoded() {
        return encoded;
    }
}
