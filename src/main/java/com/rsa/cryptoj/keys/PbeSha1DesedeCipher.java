package com.rsa.cryptoj.keys;

import java.util.List;

/**
 * JCE implementaton of password based encryption, SHA1 with DESede (3DES) in CBC mode
 * with 192-bit key.
 */
public class PbeSha1DesedeCipher extends PbeCbcCipher {

    public PbeSha1DesedeCipher(SecurityContext context, List providers) {
        // Keys must contain "DESede" in their algorithm name.
        super("PBE/PKCS5V2/SHA1/DESede/CBC/192", context, providers);
        setKeyAlgorithm("DESede");
    }

    /**
     * DESede uses an 8-byte block, so its IV is 8 bytes long instead of 16.
     */
    protected int getIvLength() {
        return 8;
    }
}
