/*
 * Defines the RSA signature named "SHA224/RSA" and "SHA224withRSA", passing no crypto module.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

/**
 * RSA SHA224 Signature.
 *
 */
public class RsaSha224Signature extends RsaSignature {
    public RsaSha224Signature(SecurityContext context, List types) {
        super("SHA224/RSA", "SHA224withRSA", context, types, null);
    }
}
