/*
 * Defines the RSA signature named "SHA224/X931RSA" and "SHA224withX931RSA", forwarding device
 * types but no crypto module.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

/**
 * X931 RSA SHA224 Signature.
 *
 */
public class X931RsaSha224Signature extends RsaSignature {
    public X931RsaSha224Signature(SecurityContext context, List types) {
        super("SHA224/X931RSA", "SHA224withX931RSA", context, types, null);
    }
}
