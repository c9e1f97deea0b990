/*
 * Binds the PBE-with-HMAC factory to the PBEWithHmacSHA224AndAES_128 name carried by the keys it
 * makes.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class PbeHmacSha224Aes128KeyFactory extends PbeHmacKeyFactory {
    public PbeHmacSha224Aes128KeyFactory(SecurityContext securityContext, List acceptableAlgs) {
        super("PBEWithHmacSHA224AndAES_128", securityContext, acceptableAlgs);
    }

}
