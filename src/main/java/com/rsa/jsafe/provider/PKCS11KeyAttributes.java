package com.rsa.jsafe.provider;

/**
 * The access (token flag) and usage flags for keys generated on a PKCS #11 device.
 */
public class PKCS11KeyAttributes {

    private final int tokenFlag;
    private final int keyUsage;

    /**
     * Both values are stored as given; no flag combination is checked here.
     */
    public PKCS11KeyAttributes(int tokenFlag, int keyUsage) {
        this.tokenFlag = tokenFlag;
        this.keyUsage = keyUsage;
    }

    public int getTokenFlag() {
        return tokenFlag;
    }

    public int getKeyUsage() {
        return keyUsage;
    }
}
