/*
 * Defines the RSA signature named "SHA256/X931RSA" and "SHA256withX931RSA", forwarding device
 * types but no crypto module.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

/**
 * X931 RSA SHA256 Signature.
 *
 */
public class X931RsaSha256Signature extends RsaSignature {
    public X931RsaSha256Signature(SecurityContext context, List types) {
        super("SHA256/X931RSA", "SHA256withX931RSA", context, types, null);
    }
}
