/*
 * Binds the PBE-with-HMAC factory to the PBEWithHmacSHA256AndAES_128 name carried by the keys it
 * makes.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class PbeHmacSha256Aes128KeyFactory extends PbeHmacKeyFactory {
    public PbeHmacSha256Aes128KeyFactory(SecurityContext securityContext, List acceptableAlgs) {
        super("PBEWithHmacSHA256AndAES_128", securityContext, acceptableAlgs);
    }
}
