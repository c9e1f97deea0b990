/*
 * Binds the PBE-with-HMAC factory to the PBEWithHmacSHA384AndAES_128 name carried by the keys it
 * makes.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class PbeHmacSha384Aes128KeyFactory extends PbeHmacKeyFactory {
    public PbeHmacSha384Aes128KeyFactory(SecurityContext securityContext, List acceptableAlgs) {
        super("PBEWithHmacSHA384AndAES_128", securityContext, acceptableAlgs);
    }
}
