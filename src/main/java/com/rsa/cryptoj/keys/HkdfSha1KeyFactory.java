/*
 * Binds the HKDF factory to the HKDF/HMAC/SHA1 name used for the KDF lookup.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class HkdfSha1KeyFactory extends HkdfKeyFactory {
    public HkdfSha1KeyFactory(SecurityContext securityContext, List acceptableAlgs) {
        super("HKDF/HMAC/SHA1", securityContext, acceptableAlgs);
    }
}
