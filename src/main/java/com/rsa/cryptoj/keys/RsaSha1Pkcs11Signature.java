/*
 * Defines the RSA signature named "SHA1/RSA" and "SHA1withRSAandPKCS11", passing null device types
 * and no crypto module.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

/**
 * RSA SHA1 Signature for PKCS #11.
 *
 */
public class RsaSha1Pkcs11Signature extends RsaSignature {
    public RsaSha1Pkcs11Signature(SecurityContext context, List types) {
        super("SHA1/RSA", "SHA1withRSAandPKCS11", context, null, null);
    }
}
