package com.rsa.cryptoj.keys;

import java.util.List;

/**
 * JCE implementaton of password based encryption, SHA-256 with AES/CBC/256.
 */
public class PbeSha256Aes256Cipher extends PbeCbcCipher {

    public PbeSha256Aes256Cipher(SecurityContext context, List providers) {
        // Keys are accepted if their algorithm name contains "AES".
        super("PBE/PKCS5V2/SHA256/AES/CBC/256", context, providers);
        setKeyAlgorithm("AES");
    }
}
