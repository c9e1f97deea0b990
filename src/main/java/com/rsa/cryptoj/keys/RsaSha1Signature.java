/*
 * Defines the RSA signature named "SHA1/RSA" and "SHA1withRSA". The caller's device types and
 * crypto module are passed through unchanged.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

/**
 * RSA SHA1 Signature.
 *
 */
public class RsaSha1Signature extends RsaSignature {
    public RsaSha1Signature(SecurityContext context, List types, final CryptoModule algType) {
        super("SHA1/RSA", "SHA1withRSA", context, types, algType);
    }
}
