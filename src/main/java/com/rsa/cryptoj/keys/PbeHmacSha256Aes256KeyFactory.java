/*
 * Binds the PBE-with-HMAC factory to the PBEWithHmacSHA256AndAES_256 name carried by the keys it
 * makes.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class PbeHmacSha256Aes256KeyFactory extends PbeHmacKeyFactory {
    public PbeHmacSha256Aes256KeyFactory(SecurityContext securityContext, List acceptableAlgs) {
        super("PBEWithHmacSHA256AndAES_256", securityContext, acceptableAlgs);
    }

}
