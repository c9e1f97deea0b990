/*
 * Binds the HKDF factory to the HKDF/HMAC/SHA512-224 name used for the KDF lookup.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class HkdfSha512_224KeyFactory extends HkdfKeyFactory {
    public HkdfSha512_224KeyFactory(SecurityContext securityContext, List acceptableAlgs) {
        super("HKDF/HMAC/SHA512-224", securityContext, acceptableAlgs);
    }
}
