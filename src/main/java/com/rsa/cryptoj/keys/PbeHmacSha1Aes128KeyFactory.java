/*
 * Binds the PBE-with-HMAC factory to the PBEWithHmacSHA1AndAES_128 name carried by the keys it
 * makes.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class PbeHmacSha1Aes128KeyFactory extends PbeHmacKeyFactory {
    public PbeHmacSha1Aes128KeyFactory(SecurityContext securityContext, List acceptableAlgs) {
        super("PBEWithHmacSHA1AndAES_128", securityContext, acceptableAlgs);
    }
}
