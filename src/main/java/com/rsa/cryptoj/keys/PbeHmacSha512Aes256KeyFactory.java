/*
 * Binds the PBE-with-HMAC factory to the PBEWithHmacSHA512AndAES_256 name carried by the keys it
 * makes.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class PbeHmacSha512Aes256KeyFactory extends PbeHmacKeyFactory {
    public PbeHmacSha512Aes256KeyFactory(SecurityContext securityContext, List acceptableAlgs) {
        super("PBEWithHmacSHA512AndAES_256", securityContext, acceptableAlgs);
    }
}
