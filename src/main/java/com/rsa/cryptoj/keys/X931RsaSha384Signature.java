/*
 * Defines the RSA signature named "SHA384/X931RSA" and "SHA384withX931RSA", forwarding device
 * types but no crypto module.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

/**
 * X931 RSA SHA384 Signature.
 *
 */
public class X931RsaSha384Signature extends RsaSignature {
    public X931RsaSha384Signature(SecurityContext context, List types) {
        super("SHA384/X931RSA", "SHA384withX931RSA", context, types, null);
    }
}
