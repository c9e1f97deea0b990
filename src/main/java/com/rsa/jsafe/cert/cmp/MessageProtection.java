package com.rsa.jsafe.cert.cmp;

/**
 * How a CMP request is protected.
 */
public abstract class MessageProtection {

    /**
     * Protected, so only subclasses such as MACProtection and SignatureProtection are created.
     */
    protected MessageProtection() {
    }
}
