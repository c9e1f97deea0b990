/*
 * Binds the HKDF factory to the HKDF/HMAC/SHA384 name used for the KDF lookup.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class HkdfSha384KeyFactory extends HkdfKeyFactory {
    public HkdfSha384KeyFactory(SecurityContext securityContext, List acceptableAlgs) {
        super("HKDF/HMAC/SHA384", securityContext, acceptableAlgs);
    }
}
