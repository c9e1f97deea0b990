package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;

/**
 * A keyed block cipher made by a {@link CipherFactory}.
 */
public interface BlockCipher {

    /**
     * Both exceptions are unchecked, so callers are not forced to catch them.
     */
    public byte[] encrypt(byte[] data) throws EncryptFailException;

    public byte[] decrypt(byte[] data) throws DecryptFailException;
}
