package com.rsa.securidlib.android.crypto.aes;

import com.rsa.securidlib.crypto.engine.CryptoHandle;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.sdtid.BlockCipher;
import com.rsa.securidlib.sdtid.CipherFactory;
import com.rsa.securidlib.sdtid.CipherFactory.CipherMode;
import com.rsa.securidlib.sdtid.CipherFactory.Padding;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES CipherFactory - Factory used to initialize BlockCipher object
 * with a key
 */

public final class AesCipherFactory implements CryptoHandle, CipherFactory {

    /**
     * Create a new CTR BlockCipher
     *
     * @param key A raw key value to instantiate a BlockCipher
     * @param ctr The initial IV
     *
     * @return A BlockCipher instantiated with the given key and ctr
     */
    @Override
    public final BlockCipher createCtrCipher(byte[] key, byte[] ctr) {
        AesBlockCipher cipher = new AesBlockCipher();
        cipher.initialize(key, CipherMode.CTR, Padding.NoPadding, ctr);
        return cipher;
    }

    /**
     * Create a new ECB BlockCipher
     *
     * @param key A raw key value to instantiate a BlockCipher
     *
     * @return A BlockCipher instantiated with the given key
     */
    @Override
    public final BlockCipher createEcbCipher(byte[] key)
            throws EncryptFailException, InvalidParameterException {
        AesBlockCipher cipher = new AesBlockCipher();
        CipherMode mode = CipherMode.ECB;
        Padding padding = Padding.NoPadding;
        // An empty key is rejected here because SecretKeySpec would throw IllegalArgumentException
        // for it. A length AES does not accept, such as 10 bytes, passes this check and only fails
        // at init.
        if (key == null || mode == null || padding == null || key.length == 0)
            throw new InvalidParameterException();
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        // With the default enum names this builds "AES/ECB/NoPadding", so input must come in whole
        // 16-byte blocks.
        String transformation = "AES/" + mode.toString() + "/" + padding.toString();
        try {
            // Each direction gets its own Cipher object, because a JCE Cipher holds only one
            // operation mode at a time.
            cipher.encryptCipher = Cipher.getInstance(transformation, "JsafeJCE");
            cipher.encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec);
            cipher.decryptCipher = Cipher.getInstance(transformation, "JsafeJCE");
            cipher.decryptCipher.init(Cipher.DECRYPT_MODE, keySpec);
            return cipher;
        } catch (NoSuchAlgorithmException e) {
            throw new EncryptFailException();
        } catch (NoSuchPaddingException e) {
            throw new EncryptFailException();
        } catch (InvalidKeyException e) {
            throw new EncryptFailException();
        } catch (NoSuchProviderException e) {
            throw new EncryptFailException();
        }
    }

    /**
     * Create a new CBC BlockCipher
     *
     * @param key A raw key value to instantiate a BlockCipher
     * @param iv The initial IV
     *
     * @return A BlockCipher instantiated with the given key and iv
     */
    @Override
    public final BlockCipher createCbcCipher(byte[] key, byte[] iv) {
        AesBlockCipher cipher = new AesBlockCipher();
        cipher.initialize(key, CipherMode.CBC, Padding.NoPadding, iv);
        return cipher;
    }

}
