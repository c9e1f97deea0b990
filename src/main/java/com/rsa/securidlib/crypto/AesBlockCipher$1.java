/*
 * Gives each thread its own AES cipher in ECB mode without padding from a named provider,
 * recording any creation failure in AesBlockCipher.
 */
package com.rsa.securidlib.crypto;

import javax.crypto.Cipher;

final class AesBlockCipher$1 extends ThreadLocal {
    private static Cipher createCipher() {
        try {
            return Cipher.getInstance("AES/ECB/NoPadding", "JsafeJCE");
        } catch (Exception e) {
            AesBlockCipher.lastCipherError = e;
            return null;
        }
    }

    @Override
    public final Object initialValue() {
        return createCipher();
    }
}
