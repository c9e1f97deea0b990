package com.rsa.cryptoj.keys;

import java.util.List;

/**
 * JCE implementaton of password based encryption, SHA-384 with AES/CBC/256.
 */
public class PbeSha384Aes256Cipher extends PbeCbcCipher {

    public PbeSha384Aes256Cipher(SecurityContext context, List providers) {
        // Keys are accepted if their algorithm name contains "AES".
        super("PBE/PKCS5V2/SHA384/AES/CBC/256", context, providers);
        setKeyAlgorithm("AES");
    }
}
