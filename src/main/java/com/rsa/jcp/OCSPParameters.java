/*
 * The abstract base of OCSP revocation parameters; only subclasses can construct it.
 */
package com.rsa.jcp;

import com.rsa.jsafe.provider.RevocationParameters;

/**
 * Revocation checking with OCSP.
 */
public abstract class OCSPParameters extends RevocationParameters {

    protected OCSPParameters() {
    }
}
