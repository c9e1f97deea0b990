/*
 * Wraps and unwraps content-encryption keys under a KEK with two CBC passes. wrapDesEde fixes DES
 * parity and wrapRc2 adds a length octet and random padding, then both call wrap. wrap appends the
 * check value, encrypts under a random IV, reverses IV plus ciphertext and encrypts again under
 * WRAP_IV. unwrap undoes these steps in reverse order and compares the check value, after which
 * unwrapRc2 strips the length octet and padding. Each CBC pass builds a new module cipher and key
 * and wipes both afterwards, and intermediate key copies are wiped as well.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.SymmCipher;
import com.rsa.jsafe.cms.CMSException;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

/**
 * The CMS key wraps of RFC 3217: Triple-DES (section 3) and RC2 (section 4). The content key and
 * its SHA-1 check value are encrypted in CBC mode under a random IV, and the IV and result,
 * reversed, are encrypted again under a fixed IV. The ciphers and the digest come from the module.
 */
final class KeyWrapper {
    private static final byte[] WRAP_IV = { 0x4a, (byte)0xdd, (byte)0xa2, 0x2c, 0x79, (byte)0xe8, 0x21, 0x05 };
    private static final int BLOCK = 8;

    private KeyWrapper() {
    }

    static byte[] wrapDesEde(byte[] kek, byte[] cek, SecureRandom random, SecurityContext context) throws CMSException {
        // Each DES key octet gets odd parity before the check value is taken.
        byte[] key = ByteUtil.copy(cek);
        for (int i = 0; i < key.length; i++) {
            // The low bit is set so the octet has an odd bit count: 0x00 has 0 bits above bit 0,
            // giving 0x01, while 0x03 masks to 0x02 with one bit, giving 0x02.
            key[i] = (byte)((key[i] & 0xfe) | ((Integer.bitCount(key[i] & 0xfe) + 1) & 1));
        }
        try {
            return wrap("DESede", kek, 0, key, random, context);
        } finally {
            SensitiveDataWiper.clear(key);
        }
    }

    static byte[] wrapRc2(byte[] kek, byte[] cek, SecureRandom random, SecurityContext context) throws CMSException {
        // A length octet, the key, then random octets up to a multiple of 8.
        byte[] lcek = new byte[(cek.length + BLOCK) / BLOCK * BLOCK];
        lcek[0] = (byte)cek.length;
        System.arraycopy(cek, 0, lcek, 1, cek.length);
        byte[] pad = new byte[lcek.length - 1 - cek.length];
        random.nextBytes(pad);
        System.arraycopy(pad, 0, lcek, 1 + cek.length, pad.length);
        try {
            // The effective key bits come from the KEK length, so a 16-byte KEK gives 128.
            return wrap("RC2", kek, kek.length * 8, lcek, random, context);
        } finally {
            SensitiveDataWiper.clear(lcek);
        }
    }

    static byte[] unwrapDesEde(byte[] wrapped, byte[] kek, SecurityContext context) throws CMSException {
        return unwrap("DESede", kek, 0, wrapped, context);
    }

    /**
     * keyBits is the RC2 effective key size of the KEK; 0 takes the KEK's own length.
     */
    static byte[] unwrapRc2(byte[] wrapped, byte[] kek, int keyBits, SecurityContext context) throws CMSException {
        // unwrap has already checked the check value, so only the length and padding remain to be
        // verified here.
        byte[] lcek = unwrap("RC2", kek, keyBits == 0 ? kek.length * 8 : keyBits, wrapped, context);
        try {
            int length = lcek[0] & 0xff;
            int padLength = lcek.length - 1 - length;
            // Only 0 to 7 pad octets fit the padding rule: 24 octets with length 16 leave 7 and
            // pass, while a length octet of 5 leaves 18 and is refused.
            if (padLength < 0 || padLength >= BLOCK) {
                throw new KeyWrapException("Invalid wrapped RC2 key length.");
            }
            return ByteUtil.copy(lcek, 1, length);
        } finally {
            SensitiveDataWiper.clear(lcek);
        }
    }

    private static byte[] wrap(String algorithm, byte[] kek, int keyBits, byte[] key, SecureRandom random, SecurityContext context) throws CMSException {
        byte[] keyAndIcv = ByteUtil.concat(key, checkValue(key, context));
        byte[] iv = new byte[BLOCK];
        random.nextBytes(iv);
        byte[] temp = ByteUtil.concat(iv, cbc(Cipher.ENCRYPT_MODE, algorithm, kek, keyBits, iv, keyAndIcv, context));
        // The plain key and check value are wiped as soon as the first pass has encrypted them.
        SensitiveDataWiper.clear(keyAndIcv);
        // The whole IV-plus-ciphertext buffer is reversed in place before the second pass.
        reverse(temp);
        return cbc(Cipher.ENCRYPT_MODE, algorithm, kek, keyBits, WRAP_IV, temp, context);
    }

    private static byte[] unwrap(String algorithm, byte[] kek, int keyBits, byte[] wrapped, SecurityContext context) throws CMSException {
        // At least three blocks are required, one each for the IV, the key and the check value, so
        // 24 octets is the minimum.
        if (wrapped == null || wrapped.length < 3 * BLOCK || wrapped.length % BLOCK != 0) {
            throw new KeyWrapException("Invalid wrapped key length.");
        }
        byte[] temp = cbc(Cipher.DECRYPT_MODE, algorithm, kek, keyBits, WRAP_IV, wrapped, context);
        reverse(temp);
        byte[] iv = ByteUtil.copy(temp, 0, BLOCK);
        byte[] keyAndIcv = cbc(Cipher.DECRYPT_MODE, algorithm, kek, keyBits, iv, ByteUtil.copy(temp, BLOCK, temp.length - BLOCK), context);
        byte[] key = ByteUtil.copy(keyAndIcv, 0, keyAndIcv.length - BLOCK);
        // The last 8 octets of the inner plaintext must equal the check value recomputed over the
        // octets before them.
        boolean valid = Arrays.equals(checkValue(key, context), ByteUtil.copy(keyAndIcv, key.length, BLOCK));
        SensitiveDataWiper.clear(keyAndIcv);
        if (!valid) {
            SensitiveDataWiper.clear(key);
            throw new KeyWrapException("Wrapped key integrity check failed.");
        }
        return key;
    }

    // The first 8 octets of the SHA-1 digest
    private static byte[] checkValue(byte[] data, SecurityContext context) {
        // SHA-1 comes from the module; only its first 8 octets are kept, matching one cipher
        // block.
        MessageDigest digest = ModuleSelector.getMessageDigest("SHA1", context, CipherProvider.allowed);
        digest.update(data, 0, data.length);
        byte[] hash = new byte[digest.getDigestSize()];
        digest.digest(hash, 0);
        return ByteUtil.copy(hash, 0, BLOCK);
    }

    private static byte[] cbc(int mode, String algorithm, byte[] kek, int keyBits, byte[] iv, byte[] data, SecurityContext context) {
        CryptoModule[] holder = new CryptoModule[1];
        // The holder receives the module that supplied the cipher, and the key below is built on
        // that same module so the two match.
        SymmCipher cipher = ModuleSelector.getSymmetricCipher(algorithm + "/CBC/NoPad", context, CipherProvider.allowed, holder);
        SecretKeyWrapper key = SecretKeyWrapper.fromKeyWithModule(new SecretKeySpec(kek, algorithm), algorithm, context, CipherProvider.allowed, holder[0]);
        try {
            AlgInputParams params = holder[0].newAlgInputParams();
            params.set("iv", iv);
            // Only RC2 callers pass a nonzero value, so DESede params carry just the IV.
            if (keyBits != 0) {
                params.set("effectiveKeyBits", keyBits);
            }
            cipher.init(mode, key.getSecretKey(), params, RandomSourceFactory.toSecureRandom(null, context));
            // NoPad CBC keeps the input length, so the buffer is sized to the data and then
            // trimmed to the count doFinal reports.
            byte[] out = new byte[data.length];
            int length = cipher.doFinal(data, 0, data.length, out, 0);
            return ByteUtil.copy(out, 0, length);
        } finally {
            // The key and cipher are cleared even when init or doFinal throws.
            key.clear();
            SensitiveDataWiper.clearSensitive(cipher);
        }
    }

    private static void reverse(byte[] bytes) {
        // Swaps from both ends towards the middle, so the array is reversed in place.
        for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
            byte b = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = b;
        }
    }
}
