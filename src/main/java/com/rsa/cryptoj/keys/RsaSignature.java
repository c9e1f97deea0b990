package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

/**
 * Base class for all Signatures that use either a private or a public RSA key.
 *
 */
public abstract class RsaSignature extends JsafeSignature {

    private static final String ALGORITHM_NAME = "RSA";

    public RsaSignature(String fullName, String javaName, SecurityContext securityContext, List deviceTypes, CryptoModule algType) {
        super(fullName, javaName, securityContext, deviceTypes, algType);
    }

    @Override
    String algorithmName() {
        // Every RSA signature in this family reports the same algorithm name, whatever digest or
        // padding the subclass uses.
        return ALGORITHM_NAME;
    }
}
