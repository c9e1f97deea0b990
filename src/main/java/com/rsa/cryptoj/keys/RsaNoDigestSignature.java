/*
 * Defines the RSA signature named "NoDigest/RSA" and "NONEwithRSA". The caller's device types and
 * crypto module are handed straight to RsaSignature.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

/**
 * RSA No digest signature.
 *
 */
public class RsaNoDigestSignature extends RsaSignature {

    public RsaNoDigestSignature(SecurityContext context, List types, final CryptoModule algType) {
        super("NoDigest/RSA", "NONEwithRSA", context, types, algType);
    }
}
