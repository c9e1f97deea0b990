package com.rsa.jsafe.cms;

/**
 * A recipient of enveloped or authenticated content.
 */
public interface RecipientInfo {

    /** Decrypts the content-encryption key held for this recipient with the given key. */
    byte[] decrypt(KeyContainer key) throws CMSException;
}
