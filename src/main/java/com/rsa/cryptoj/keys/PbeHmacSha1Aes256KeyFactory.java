/*
 * Binds the PBE-with-HMAC factory to the PBEWithHmacSHA1AndAES_256 name carried by the keys it
 * makes.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class PbeHmacSha1Aes256KeyFactory extends PbeHmacKeyFactory {
    public PbeHmacSha1Aes256KeyFactory(SecurityContext securityContext, List acceptableAlgs) {
        super("PBEWithHmacSHA1AndAES_256", securityContext, acceptableAlgs);
    }
}
