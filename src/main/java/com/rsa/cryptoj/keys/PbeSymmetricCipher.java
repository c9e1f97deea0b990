package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.SymmCipher;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_UnimplementedException;

/**
 * A JSAFE_SymmetricCipher on a password-based module cipher: the key is the password, and the
 * salt, set or generated before the cipher is initialized, goes to the module with the iteration
 * count of the cipher spec.
 */
public final class PbeSymmetricCipher extends SymmetricCipherAdapter {

    /**
     * Generated salts are 8 bytes.
     */
    private static final int SALT_LENGTH = 8;

    public PbeSymmetricCipher(CryptoModule cryptoModule, SymmCipher symmCipher, CipherAlgorithm cipherSpec)
        throws JSAFE_UnimplementedException {
        super(cryptoModule, symmCipher, cipherSpec);
    }

    void checkParamsSet() throws JSAFE_InvalidUseException {
        // The salt must be set or generated before the cipher is initialized.
        if (getSalt() == null) {
            throw new JSAFE_InvalidUseException("Salt not set.");
        }
    }

    public void generateSalt(java.security.SecureRandom random) throws JSAFE_InvalidUseException {
        byte[] salt = new byte[SALT_LENGTH];
        if (random != null) {
            random.nextBytes(salt);
        } else {
            RandomSource.getRandom().nextBytes(salt);
        }
        // Going through setSalt puts the salt in both the spec and its params.
        setSalt(salt, 0, salt.length);
    }

    public byte[] getSalt() {
        return ByteUtil.copy((byte[]) cipherSpec.getParams().get("salt"));
    }

    public void setSalt(byte[] data, int offset, int len) {
        byte[] salt = ByteUtil.copy(data, offset, len);
        // The spec and its params both hold the salt; getSalt reads only the params.
        cipherSpec.setSalt(salt);
        cipherSpec.getParams().set("salt", salt);
    }

    /**
     * The AlgorithmIdentifier of the cipher with its salt and iteration count.
     */
    public byte[] getDERAlgorithmID() throws JSAFE_UnimplementedException {
        // The params salt is written back into the spec so the encoding carries the current salt.
        cipherSpec.setSalt(getSalt());
        return super.getDERAlgorithmID();
    }
}
