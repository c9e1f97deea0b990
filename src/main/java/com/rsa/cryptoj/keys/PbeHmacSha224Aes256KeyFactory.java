/*
 * Binds the PBE-with-HMAC factory to the PBEWithHmacSHA224AndAES_256 name carried by the keys it
 * makes.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class PbeHmacSha224Aes256KeyFactory extends PbeHmacKeyFactory {
    public PbeHmacSha224Aes256KeyFactory(SecurityContext securityContext, List acceptableAlgs) {
        super("PBEWithHmacSHA224AndAES_256", securityContext, acceptableAlgs);
    }
}
