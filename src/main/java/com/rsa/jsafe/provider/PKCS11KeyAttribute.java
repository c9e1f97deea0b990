package com.rsa.jsafe.provider;

/**
 * One PKCS #11 attribute (CKA_* number) with its boolean value, set on generated keys.
 */
public class PKCS11KeyAttribute {

    private final int attributeId;
    private final boolean value;

    /**
     * attributeId is a CKA_* number, paired with the boolean to set on generated keys.
     */
    public PKCS11KeyAttribute(int attributeId, boolean value) {
        this.attributeId = attributeId;
        this.value = value;
    }

    public int getAttributeId() {
        return attributeId;
    }

    public boolean getValue() {
        return value;
    }
}
