package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SymmCipher;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_SymmetricCipher;
import com.rsa.jsafe.JSAFE_UnimplementedException;

/**
 * A JSAFE_SymmetricCipher on a module cipher whose key is used as it is (PbeSymmetricCipher adds
 * the salt).
 */
public class SymmetricCipherAdapter extends JSAFE_SymmetricCipher {

    public SymmetricCipherAdapter(CryptoModule cryptoModule, SymmCipher symmCipher, CipherAlgorithm cipherSpec)
        throws JSAFE_UnimplementedException {
        super(cryptoModule, symmCipher, cipherSpec);
    }

    /**
     * Returns null because this cipher puts no key data, such as a salt, ahead of the output.
     */
    protected byte[] prepareEncryptKeyData(SecretKey secretKey, SecureRandom secureRandom)
        throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException {
        initCipher(1, secretKey, secureRandom);
        // The state changes only after initCipher returns, so a rejected key or parameter leaves
        // the previous state.
        state = STATE_ENCRYPT_READY;
        return null;
    }

    protected byte[] prepareDecryptKeyData(SecretKey secretKey, SecureRandom secureRandom)
        throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException {
        initCipher(2, secretKey, secureRandom);
        state = STATE_DECRYPT_READY;
        return null;
    }

    /**
     * Keeps the key for later re-initialization and sets the module cipher up for the direction
     * (1 encrypt, 2 decrypt).
     */
    private void initCipher(int direction, SecretKey secretKey, SecureRandom secureRandom)
        throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException {
        if (secretKey == null) {
            throw new JSAFE_InvalidKeyException("Key data not set.");
        }
        // Runs after the null-key check, so a missing key is reported before a missing parameter.
        checkParamsSet();
        try {
            symmCipher.init(direction, secretKey, buildAlgParams(), secureRandom);
        } catch (InvalidKeyException e) {
            // Module exceptions are rewrapped: a bad key becomes JSAFE_InvalidKeyException, bad
            // parameters JSAFE_InvalidUseException.
            throw new JSAFE_InvalidKeyException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new JSAFE_InvalidUseException(e);
        }
        // The key is stored only once init has succeeded, so a rejected key never replaces the one
        // held.
        this.secretKey = secretKey;
    }

    /**
     * Called before the module cipher is set up, once the key is there: a subclass throws when a
     * parameter it needs is not set.
     */
    void checkParamsSet() throws JSAFE_InvalidUseException {
    }

    public byte[] getDERAlgorithmID() throws JSAFE_UnimplementedException {
        return cipherSpec.getDerEncoding();
    }
}
