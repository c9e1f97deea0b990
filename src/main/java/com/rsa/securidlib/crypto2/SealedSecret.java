package com.rsa.securidlib.crypto2;

import com.rsa.securidlib.crypto.engine.CryptoProvider;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;

import lombok.SneakyThrows;

/**
 * Encapsulates a sensitive secret (like a token seed) using a wrapped key.
 */
public final class SealedSecret implements SecretSource {
    /**
     * Shared by all instances and fetched from the provider singleton on first construction.
     */
    private static CryptoProvider cipher = null;
    private byte[] dynamicSalt = null;
    private byte[] payload = null;
    private int payloadLength = 0;
    private byte[] sealedKey = null;

    /**
     * Constructs a SealedSecret with the given raw secret data.
     *
     * Parameters:
     * data – Unencrypted secret data
     *
     */
    @SneakyThrows
    public SealedSecret(byte[] data) {
        if (cipher == null)
            cipher = CryptoProvider.getInstance();
        if (null != data) {
            // Length of the plain data, kept next to its encrypted form.
            payloadLength = data.length;
            try {
                // Without a provider, payload stays null and getPlainData then returns null.
                if (null != cipher)
                    payload = cipher.encrypt(data, unsealKey());
            } catch (DecryptFailException dfe) {
                // A failure to unseal the key is reported as an encryption failure.
                throw new EncryptFailException();
            }
        }
    }

    private static void fillOnes(byte[] b) {
        int len;
        if (b != null) {
            len = b.length;
            for (int i = 0; i < len; i++) {
                b[i] = (byte) 0xFF;
            }
        }
    }

    /**
     * Returns the key protecting the payload; on first use a new key is
     * created and stored sealed under a key derived from a fresh salt.
     */
    private byte[] unsealKey() throws DecryptFailException {
        byte[] sym = null;
        if (sealedKey == null) {
            if (cipher != null) {
                // The first call creates a 401-byte salt and a 144-byte key, both filled by the
                // backend's erase. It stores the key encrypted under a key mixed from that salt.
                // Later calls decrypt it with the same salt, so dynamicSalt and sealedKey must
                // stay paired.
                dynamicSalt = new byte[401];
                cipher.erase(dynamicSalt);
                sym = new byte[144];
                cipher.erase(sym);
                sealedKey = cipher.encrypt(sym, CryptoProvider.mixBytes(dynamicSalt));
            }
        } else {
            sym = cipher.decrypt(sealedKey, CryptoProvider.mixBytes(dynamicSalt));
        }
        return sym;
    }

    private static void fillZeros(byte[] b) {
        int len;
        if (b != null) {
            len = b.length;
            for (int i = 0; i < len; i++) {
                b[i] = 0;
            }
        }
    }

    /**
     * Overwrite the buffer with zeros, then with the FF pattern.
     * @param data Buffer to overwrite
     */
    public static void wipeKey(byte[] data) {
        // Overwrite the content with zeros
        SealedSecret.fillZeros(data);
        // Overwrite the content with the Binary not of zeros
        SealedSecret.fillOnes(data);
    }

    /**
     * Wipe (clear) memory buffers
     * @param data Buffer to overwrite
     */
    public static void wipeAll(byte[] data) {
        // Overwrite the content with zeros
        SealedSecret.fillZeros(data);
        // Overwrite the content with the Binary not of zeros
        SealedSecret.fillOnes(data);
        // Let the crypto provider overwrite the content once more
        scrubViaCipher(data);
    }

    private static void scrubViaCipher(byte[] oldData) {
        // Skipped for null buffers, and when no instance has fetched the provider yet.
        if (oldData != null && cipher != null) {
            cipher.erase(oldData);
        }
    }

    /**
     * Decrypt and return the stored secret.
     */
    @SneakyThrows
    public final byte[] getPlainData() {
        byte[] retval = null;
        try {
            if (null != payload && null != cipher)
                retval = cipher.decrypt(payload, unsealKey());
        } catch (Exception e) {
            // Encryption failures while unsealing surface as DecryptFailException. Every other
            // exception propagates unchanged.
            if (e instanceof EncryptFailException) {
                throw new DecryptFailException();
            }
            throw e;
        }
        return retval;
    }

    /**
     * Wipe the encrypted secret and its sealed key.
     */
    public final void destroy() {
        // Both buffers are overwritten and dropped, after which getPlainData returns null.
        // dynamicSalt is left in place.
        wipeAll(payload);
        wipeAll(sealedKey);
        payload = null;
        sealedKey = null;
    }

    /**
     * Decrypt and return the stored secret.
     */
    public final byte[] getData() {
        return getPlainData();
    }
}
