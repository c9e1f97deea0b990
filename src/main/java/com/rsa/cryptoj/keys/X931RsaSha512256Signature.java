/*
 * Defines the RSA signature named "SHA512-256/X931RSA" and "SHA512-256withX931RSA", passing no
 * crypto module.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class X931RsaSha512256Signature extends RsaSignature {
    public X931RsaSha512256Signature(SecurityContext context, List types) {
        super("SHA512-256/X931RSA", "SHA512-256withX931RSA", context, types, null);
    }
}
