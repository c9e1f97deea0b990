/*
 * Binds the PBE-with-HMAC factory to the PBEWithHmacSHA512AndAES_128 name carried by the keys it
 * makes.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class PbeHmacSha512Aes128KeyFactory extends PbeHmacKeyFactory {
    public PbeHmacSha512Aes128KeyFactory(SecurityContext securityContext, List acceptableAlgs) {
        super("PBEWithHmacSHA512AndAES_128", securityContext, acceptableAlgs);
    }
}
