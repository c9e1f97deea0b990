package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

/**
 * Makes keyed block ciphers for the token file crypto.
 */
public interface CipherFactory {

    /** Cipher modes; each name is the mode token of a JCE transformation. */
    public enum CipherMode {
        /**
         * The names are used as transformation tokens, so renaming a constant changes which cipher
         * is requested.
         */
        ECB,
        CBC,
        CTR
    }

    /** Paddings; each name is the padding token of a JCE transformation. */
    public enum Padding {
        /**
         * No padding is offered, so data for ECB and CBC must fill whole blocks.
         */
        NoPadding
    }

    public BlockCipher createCtrCipher(byte[] key, byte[] ctr);

    public BlockCipher createEcbCipher(byte[] key) throws EncryptFailException, InvalidParameterException;

    public BlockCipher createCbcCipher(byte[] key, byte[] iv);
}
