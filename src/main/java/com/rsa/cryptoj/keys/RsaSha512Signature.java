/*
 * Defines the RSA signature named "SHA512/RSA" and "SHA512withRSA", forwarding the caller's device
 * types and crypto module.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

public class RsaSha512Signature extends RsaSignature {

    public RsaSha512Signature(SecurityContext context, List types, final CryptoModule algType) {
        super("SHA512/RSA", "SHA512withRSA", context, types, algType);
    }
}
