package com.rsa.cryptoj.keys;

import java.util.List;

/**
 * JCE implementaton of password based encryption, SHA1 with RC2, CBC mode, 64-bit key.
 */
public class PbeSha1Rc2Cipher extends PbeCipher {

    public PbeSha1Rc2Cipher(SecurityContext context, List providers) {
        // The salt and iteration count come from the spec, as handled by PbeCipher.
        super("PBE/PKCS5/SHA1/RC2/CBC/64", context, providers);
    }

    protected int getIvLength() {
        return 8;
    }

}
