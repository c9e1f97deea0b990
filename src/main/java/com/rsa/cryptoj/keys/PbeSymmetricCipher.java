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
 * A JSAFE_SymmetricCipher on a password-based module cipher: the key is the password, and the
 * salt, set or generated before the cipher is initialized, goes to the module with the iteration
 * count of the cipher spec.
 */
public final class PbeSymmetricCipher extends JSAFE_SymmetricCipher {

    private static final int SALT_LENGTH = 8;

    public PbeSymmetricCipher(CryptoModule cryptoModule, SymmCipher symmCipher, CipherAlgorithm cipherSpec)
        throws JSAFE_UnimplementedException {
        super(cryptoModule, symmCipher, cipherSpec);
    }

    protected byte[] prepareEncryptKeyData(SecretKey secretKey, SecureRandom secureRandom)
        throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException {
        initCipher(1, secretKey, secureRandom);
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
     * Sets the module cipher up for the direction (1 encrypt, 2 decrypt) with the password key.
     */
    private void initCipher(int direction, SecretKey secretKey, SecureRandom secureRandom)
        throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException {
        if (secretKey == null) {
            throw new JSAFE_InvalidKeyException("Key data not set.");
        }
        if (getSalt() == null) {
            throw new JSAFE_InvalidUseException("Salt not set.");
        }
        try {
            symmCipher.init(direction, secretKey, buildAlgParams(), secureRandom);
        } catch (InvalidKeyException e) {
            throw new JSAFE_InvalidKeyException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new JSAFE_InvalidUseException(e);
        }
        this.secretKey = secretKey;
    }

    public void generateSalt(java.security.SecureRandom random) throws JSAFE_InvalidUseException {
        byte[] salt = new byte[SALT_LENGTH];
        if (random != null) {
            random.nextBytes(salt);
        } else {
            RandomSource.getRandom().nextBytes(salt);
        }
        setSalt(salt, 0, salt.length);
    }

    public byte[] getSalt() {
        return ByteUtil.copy((byte[]) cipherSpec.getParams().get("salt"));
    }

    public void setSalt(byte[] data, int offset, int len) {
        byte[] salt = ByteUtil.copy(data, offset, len);
        cipherSpec.setSalt(salt);
        cipherSpec.getParams().set("salt", salt);
    }

    /**
     * The AlgorithmIdentifier of the cipher with its salt and iteration count.
     */
    public byte[] getDERAlgorithmID() throws JSAFE_UnimplementedException {
        cipherSpec.setSalt(getSalt());
        return cipherSpec.getDerEncoding();
    }
}
