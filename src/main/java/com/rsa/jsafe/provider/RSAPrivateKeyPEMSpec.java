package com.rsa.jsafe.provider;

import java.security.spec.KeySpec;

/**
 * An RSA private key given as PEM data, encrypted with the password when one is given.
 */
public class RSAPrivateKeyPEMSpec implements KeySpec {

    private final byte[] encodedData;
    private final char[] password;

    /**
     * Data and password are held by reference; a null password is kept as given.
     */
    public RSAPrivateKeyPEMSpec(byte[] encodedData, char[] password) {
        this.encodedData = encodedData;
        this.password = password;
    }

    public byte[] getEncodedData() {
        return encodedData;
    }

    public char[] getPassword() {
        return password;
    }
}
