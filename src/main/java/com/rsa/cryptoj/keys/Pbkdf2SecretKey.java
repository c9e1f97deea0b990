/*
 * Derives a secret key from a password with a module KDF. The constructor takes a three-part name
 * (KDF, digest, PBE parameter string), takes the iteration count from the third part, and builds
 * the KDF from the first two. Before generate, the key length, password and salt must all be set.
 * generate then hands salt, iteration count and key bits to the KDF. clearSensitiveData wipes the
 * salt and restores the default count.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.KDF;
import com.rsa.crypto.PasswordKey;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

final class Pbkdf2SecretKey extends JSAFE_SecretKey {
    // Error message constants.
    private static final String GENERATE_NOT_INIT_MSG = "Cannot generate, object not initialized.  ";

    private static final String ALG_NOT_SUPPORTED_MSG = "Algorithm not supported: ";

    /**
     * Returned as the algorithm component count, 3.
     */
    private static final int PBKDF2_KEY_ID = 3;

    private KDF kdf;

    private int iterationCount;

    /**
     * Null until setSalt stores a copy; generate refuses to run while it is null or empty.
     */
    byte[] salt;

    Pbkdf2SecretKey(String[] algArray, CryptoModule module)
                                                      throws JSAFE_InvalidParameterException,
                                                             JSAFE_UnimplementedException {
        String kdfName = AlgorithmNames.checkKdfName(algArray[0]);
        String digestName = AlgorithmNames.getDigestName(algArray[1]);
        int[] pbeParams;
        // Only a third part beginning with "PKCS5V2PBE" is accepted; anything else raises
        // JSAFE_UnimplementedException.
        if (algArray[2].startsWith("PKCS5V2PBE")) {
            try {
                pbeParams = ParamStrings.parseIntArray(algArray[2]);
            } catch (InvalidAlgorithmParameterException e) {
                throw new JSAFE_InvalidParameterException(e);
            }
            // Example: exactly one parsed integer, such as 2048, becomes the count; zero or two or
            // more values fall back to 1000.
            if (pbeParams.length != 1) {
                // default pbkdf2 iteration count
                pbeParams = new int[] { 1000 };
            }
            this.algorithm = kdfName;
            this.cryptoModule = module;
            this.iterationCount = pbeParams[0];
            // The KDF is requested as "kdfName/digestName".
            this.kdf = module.newKDF(kdfName + "/" + digestName);
        } else {
            throw new JSAFE_UnimplementedException(ALG_NOT_SUPPORTED_MSG + algArray[2]);
        }
    }

    @Override
    protected int getAlgorithmComponentCount() {
        return PBKDF2_KEY_ID;
    }

    @Override
    protected void setKeyComponents(byte[]... keyData) {
        // Does nothing.
    }

    @Override
    protected void checkReadyToGenerate() {
        // Does nothing - no random required.
    }

    @Override
    public boolean checkKeyLength(int length) {
        if (length <= getMaximumKeyLength() && length >= getMinimumKeyLength()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void clearSensitiveData() {
        super.clearSensitiveData();
        // The KDF's own state is wiped as well. The iteration count returns to the default of
        // 1000, not to the value parsed at construction.
        kdf.clearSensitiveData();
        ArrayZeroizer.zeroize(salt);
        salt = null;
        iterationCount = 1000;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Pbkdf2SecretKey result = (Pbkdf2SecretKey)super.clone();
        result.kdf = (KDF)kdf.clone();
        result.iterationCount = iterationCount;
        // The clone receives its own salt array, so zeroizing one key's salt leaves the other's
        // intact.
        result.salt = new byte[salt.length];
        System.arraycopy(salt, 0, result.salt, 0, result.salt.length);
        return result;
    }

    @Override
    public void generate() throws JSAFE_InvalidParameterException {
        // A length of zero or less means the length was never set.
        if (this.keyLength <= 0) {
            throw new JSAFE_InvalidParameterException(GENERATE_NOT_INIT_MSG
                    + "Key Length not set.");
        }
        PasswordKey password = this.passwordKey;
        // A missing password object, a null password, or an empty password all fail with the same
        // message.
        if (password == null || password.getPassword() == null
                || this.passwordKey.getPassword().length <= 0) {
            throw new JSAFE_InvalidParameterException(GENERATE_NOT_INIT_MSG
                    + "Password not set.");
        }
        // A salt is required to generate the key.
        if (this.salt == null || this.salt.length == 0) {
            throw new JSAFE_InvalidParameterException(GENERATE_NOT_INIT_MSG
                    + "Salt not set.");
        }
        AlgInputParams params = this.cryptoModule.newAlgInputParams();
        params.set("salt", this.salt);
        params.set("iterCount", iterationCount);
        params.set("keyBits", this.keyLength);
        // The derived key replaces any previous one.
        this.key = this.kdf.generate(this.passwordKey, params);
    }

    @Override
    public byte[] getSalt() throws JSAFE_InvalidKeyException {
        byte[] result = null;
        if (salt == null) {
            throw new JSAFE_InvalidKeyException("Key object not set with a salt.");
        }
        // Callers receive a copy, so changing the returned array does not alter the stored salt.
        result = new byte[salt.length];
        System.arraycopy(salt, 0, result, 0, salt.length);
        return result;
    }

    @Override
    public void setSalt(byte[] salt, int offset, int length) {
        // A null salt is ignored, and any salt already stored is kept.
        if (salt == null) {
            return;
        }
        // An out-of-range slice is ignored silently. Example: a 16-byte array with offset 8 and
        // length 10 reaches 18 > 16, so the old salt stays.
        if (offset < 0 || length < 0 || offset + length > salt.length) {
            return;
        }
        // Copy the requested part of the salt.
        this.salt = new byte[length];
        System.arraycopy(salt, offset, this.salt, 0, length);
    }

}
