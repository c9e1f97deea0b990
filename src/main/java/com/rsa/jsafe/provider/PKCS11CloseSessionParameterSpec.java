package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Asks a signature or key pair generator to close its PKCS #11 session.
 */
public class PKCS11CloseSessionParameterSpec implements AlgorithmParameterSpec {

    /**
     * There are no fields; passing an instance is the whole request.
     */
    public PKCS11CloseSessionParameterSpec() {
    }
}
