package com.rsa.cryptoj.keys;

import java.util.List;

/**
 * JCE implementaton of password based encryption, SHA-256 with AES/CBC/128.
 */
public class PbeSha256Aes128Cipher extends PbeCbcCipher {

    public PbeSha256Aes128Cipher(SecurityContext context, List providers) {
        // Keys are accepted if their algorithm name contains "AES".
        super("PBE/PKCS5V2/SHA256/AES/CBC/128", context, providers);
        setKeyAlgorithm("AES");
    }
}
