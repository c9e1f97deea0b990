/*
 * Binds the PBE-with-HMAC factory to the PBEWithHmacSHA384AndAES_256 name carried by the keys it
 * makes.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class PbeHmacSha384Aes256KeyFactory extends PbeHmacKeyFactory {
    public PbeHmacSha384Aes256KeyFactory(SecurityContext securityContext, List acceptableAlgs) {
        super("PBEWithHmacSHA384AndAES_256", securityContext, acceptableAlgs);
    }

}
