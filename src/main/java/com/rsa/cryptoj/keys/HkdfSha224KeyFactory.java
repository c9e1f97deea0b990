/*
 * Binds the HKDF factory to the HKDF/HMAC/SHA224 name used for the KDF lookup.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class HkdfSha224KeyFactory extends HkdfKeyFactory {
    public HkdfSha224KeyFactory(SecurityContext securityContext, List acceptableAlgs) {
        super("HKDF/HMAC/SHA224", securityContext, acceptableAlgs);
    }
}
