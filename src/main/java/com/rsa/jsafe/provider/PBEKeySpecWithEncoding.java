package com.rsa.jsafe.provider;

import javax.crypto.spec.PBEKeySpec;

/**
 * A PBE key spec whose password characters are encoded with a named charset.
 */
public class PBEKeySpecWithEncoding extends PBEKeySpec {

    private final String passwordCharsetName;

    public PBEKeySpecWithEncoding(char[] password, byte[] salt, int iterationCount, int keyLength, String passwordCharsetName) {
        // The charset name is not checked here; it is only stored.
        super(password, salt, iterationCount, keyLength);
        this.passwordCharsetName = passwordCharsetName;
    }

    public String getPasswordCharsetName() {
        return passwordCharsetName;
    }
}
