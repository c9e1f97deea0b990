/*
 * Defines the RSA signature named "SHA1/X931RSA" and "SHA1withX931RSA", forwarding device types
 * but no crypto module.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

/**
 * X931 RSA SHA1 Signature.
 *
 */
public class X931RsaSha1Signature extends RsaSignature {
    public X931RsaSha1Signature(SecurityContext context, List types) {
        super("SHA1/X931RSA", "SHA1withX931RSA", context, types, null);
    }
}
