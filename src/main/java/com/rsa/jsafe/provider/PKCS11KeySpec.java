package com.rsa.jsafe.provider;

import java.security.spec.KeySpec;

/**
 * Names a key held on a PKCS #11 device by the device's manufacturer ID and the key's unique ID.
 */
public class PKCS11KeySpec implements KeySpec {

    private final byte[] manufacturerId;
    private final byte[] uniqueKeyID;

    /**
     * Both arrays are kept as given and not copied, so later changes by the caller show through
     * the getters.
     */
    public PKCS11KeySpec(byte[] manufacturerId, byte[] uniqueKeyID) {
        this.manufacturerId = manufacturerId;
        this.uniqueKeyID = uniqueKeyID;
    }

    public byte[] getManufacturerId() {
        return manufacturerId;
    }

    public byte[] getUniqueKeyID() {
        return uniqueKeyID;
    }
}
