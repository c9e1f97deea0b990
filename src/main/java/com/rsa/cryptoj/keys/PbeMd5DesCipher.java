package com.rsa.cryptoj.keys;

import java.util.List;

/**
 * JCE implementaton of password based encryption, MD5 with DES, CBC mode, 64-bit key.
 */
public class PbeMd5DesCipher extends PbeCipher{

    public PbeMd5DesCipher(SecurityContext context, List providers) {
        // The salt and iteration count come from the spec, as handled by PbeCipher.
        super("PBE/PKCS5/MD5/DES/CBC/64", context, providers);
    }

    protected int getIvLength() {
        return 8;
    }
}
