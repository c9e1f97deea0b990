package com.rsa.jsafe.cert;

/**
 * X.509 certificate and CRL versions, with the integer each is encoded as.
 */
public enum Version {
    /**
     * The encoded integer is one less than the version number, so V3 is written as 2.
     */
    V1(0), V2(1), V3(2);

    private final int intValue;

    Version(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }
}
