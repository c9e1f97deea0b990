/*
 * Defines the RSA signature named "SHA512-224/RSA" and "SHA512-224withRSA", forwarding the
 * caller's device types and crypto module.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

public class RsaSha512224Signature extends RsaSignature {

    public RsaSha512224Signature(SecurityContext context, List types, final CryptoModule algType) {
        super("SHA512-224/RSA", "SHA512-224withRSA", context, types, algType);
    }
}
