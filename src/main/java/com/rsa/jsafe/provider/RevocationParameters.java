package com.rsa.jsafe.provider;

/**
 * One way of checking certificates for revocation during path validation.
 */
public abstract class RevocationParameters {

    /**
     * Protected, so only subclasses are made; this class holds no state.
     */
    protected RevocationParameters() {
    }
}
