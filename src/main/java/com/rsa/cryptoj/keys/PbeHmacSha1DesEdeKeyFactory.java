/*
 * Binds the PBE-with-HMAC factory to the PBEWithHmacSHA1AndDESede name carried by the keys it
 * makes.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class PbeHmacSha1DesEdeKeyFactory extends PbeHmacKeyFactory {
    public PbeHmacSha1DesEdeKeyFactory(SecurityContext securityContext, List acceptableAlgs) {
        super("PBEWithHmacSHA1AndDESede", securityContext, acceptableAlgs);
    }
}
