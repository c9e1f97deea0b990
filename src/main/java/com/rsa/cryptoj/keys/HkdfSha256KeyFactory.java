/*
 * Binds the HKDF factory to the HKDF/HMAC/SHA256 name used for the KDF lookup.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class HkdfSha256KeyFactory extends HkdfKeyFactory {
    public HkdfSha256KeyFactory(SecurityContext securityContext, List acceptableAlgs) {
        super("HKDF/HMAC/SHA256", securityContext, acceptableAlgs);
    }
}
