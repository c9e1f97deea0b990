/*
 * Defines the RSA signature named "SHA512-256/RSA" and "SHA512-256withRSA", forwarding the
 * caller's device types and crypto module.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

public class RsaSha512256Signature extends RsaSignature {

    public RsaSha512256Signature(SecurityContext context, List types, final CryptoModule algType) {
        super("SHA512-256/RSA", "SHA512-256withRSA", context, types, algType);
    }
}
