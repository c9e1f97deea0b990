/*
 * Binds the HKDF factory to the HKDF/HMAC/SHA512 name used for the KDF lookup.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class HkdfSha512KeyFactory extends HkdfKeyFactory {
    public HkdfSha512KeyFactory(SecurityContext securityContext, List acceptableAlgs) {
        super("HKDF/HMAC/SHA512", securityContext, acceptableAlgs);
    }
}
