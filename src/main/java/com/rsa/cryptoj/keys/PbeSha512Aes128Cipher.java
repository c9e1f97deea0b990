package com.rsa.cryptoj.keys;

import java.util.List;

/**
 * JCE implementaton of password based encryption, SHA-512 with AES/CBC/128.
 */
public class PbeSha512Aes128Cipher extends PbeCbcCipher {

    public PbeSha512Aes128Cipher(SecurityContext context, List providers) {
        // Keys are accepted if their algorithm name contains "AES".
        super("PBE/PKCS5V2/SHA512/AES/CBC/128", context, providers);
        setKeyAlgorithm("AES");
    }
}
