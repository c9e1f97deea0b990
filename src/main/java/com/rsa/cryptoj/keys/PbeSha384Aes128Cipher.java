package com.rsa.cryptoj.keys;

import java.util.List;

/**
 * JCE implementaton of password based encryption, SHA-384 with AES/CBC/128.
 */
public class PbeSha384Aes128Cipher extends PbeCbcCipher {

    public PbeSha384Aes128Cipher(SecurityContext context, List providers) {
        // Keys are accepted if their algorithm name contains "AES".
        super("PBE/PKCS5V2/SHA384/AES/CBC/128", context, providers);
        setKeyAlgorithm("AES");
    }
}
