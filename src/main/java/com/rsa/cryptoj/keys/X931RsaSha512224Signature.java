/*
 * Defines the RSA signature named "SHA512-224/X931RSA" and "SHA512-224withX931RSA", passing no
 * crypto module.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class X931RsaSha512224Signature extends RsaSignature {
    public X931RsaSha512224Signature(SecurityContext context, List types) {
        super("SHA512-224/X931RSA", "SHA512-224withX931RSA", context, types, null);
    }
}
