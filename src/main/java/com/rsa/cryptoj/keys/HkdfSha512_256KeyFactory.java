/*
 * Binds the HKDF factory to the HKDF/HMAC/SHA512-256 name used for the KDF lookup.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class HkdfSha512_256KeyFactory extends HkdfKeyFactory {
    public HkdfSha512_256KeyFactory(SecurityContext securityContext, List acceptableAlgs) {
        super("HKDF/HMAC/SHA512-256", securityContext, acceptableAlgs);
    }
}
