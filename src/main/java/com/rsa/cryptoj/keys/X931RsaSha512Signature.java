/*
 * Defines the RSA signature named "SHA512/X931RSA" and "SHA512withX931RSA", forwarding device
 * types but no crypto module.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

/**
 * X931 RSA SHA512 Signature.
 *
 */
public class X931RsaSha512Signature extends RsaSignature {
    public X931RsaSha512Signature(SecurityContext context, List types) {
        super("SHA512/X931RSA", "SHA512withX931RSA", context, types, null);
    }
}
