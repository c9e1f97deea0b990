package com.rsa.ctkip.exceptions;

/**
 * No usable crypto provider was given for provisioning.
 */
public class InvalidCryptoException extends CTKIPException {
    private static final long serialVersionUID = 1L;

    /**
     * The ProvisionXml constructor throws this when given a null provider.
     */
    public InvalidCryptoException() {
        super();
    }
}
