/*
 * Defines the RSA signature named "SHA256/RSA" and "SHA256withRSA". The caller's device types and
 * crypto module are passed through unchanged.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

/**
 * RSA SHA256 Signature.
 *
 */
public class RsaSha256Signature extends RsaSignature {
    public RsaSha256Signature(SecurityContext context, List types, final CryptoModule algType) {
        super("SHA256/RSA", "SHA256withRSA", context, types, algType);
    }
}
