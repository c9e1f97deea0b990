package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KDF;
import com.rsa.crypto.SecretKey;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

/**
 * Derives a secret key with a TLS KDF. The constructor builds the KDF name from the first part and
 * an optional digest. setKeyComponents must supply the secret, label and seed. generate then
 * passes label, seed and key bits to the KDF together with the secret. No random object is needed.
 */
final class TlsKdfSecretKey extends JSAFE_SecretKey {
    // Error message constants.
    private static final String GENERATE_NOT_INIT_MSG = "Cannot generate, object not initialized.  ";

    private static final String ALG_NOT_SUPPORTED_MSG = "Algorithm not supported: ";

    private byte[] label;

    private byte[] seed;

    private KDF kdf;

    private SecretKey secretKey;

    // Number of parts in the algorithm name.
    private int kdfParamCount;

    TlsKdfSecretKey(String[] algArray, CryptoModule module) throws JSAFE_UnimplementedException {
        this.algorithm = AlgorithmNames.checkKdfName(algArray[0]);
        this.cryptoModule = module;
        // Also serves as the component count that getAlgorithmComponentCount reports.
        this.kdfParamCount = algArray.length;
        StringBuilder builder = new StringBuilder(this.algorithm);
        // Example: parts ["KDFTLS…", "SHA256"] produce "kdfName/digestName"; a single part gives
        // the KDF name alone, and parts after the second are ignored.
        if (algArray.length > 1) {
            builder.append('/');
            builder.append(AlgorithmNames.getDigestName(algArray[1]));
        }
        this.kdf = module.newKDF(builder.toString());
    }

    @Override
    protected int getAlgorithmComponentCount() {
        return kdfParamCount;
    }

    @Override
    protected void setKeyComponents(byte[]... keyData) throws JSAFE_InvalidParameterException {
        // Exactly three components are required, in the order secret, label, seed.
        if (keyData == null || keyData.length != 3) {
            throw new JSAFE_InvalidParameterException(
                    "Secret, label and seed value needed for TLS KDF.");
        }
        // Secret key is in spot 0.
        this.secretKey = this.cryptoModule.getKeyBuilder().newSecretKey(keyData[0], 0, keyData[0].length);
        // Label is in spot 1.
        this.label = keyData[1].clone();
        // Seed is in spot 2.
        this.seed = keyData[2].clone();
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
        // The KDF state and the copied label and seed are wiped, and the secret reference is
        // dropped.
        kdf.clearSensitiveData();
        ArrayZeroizer.zeroize(label);
        label = null;
        ArrayZeroizer.zeroize(seed);
        seed = null;
        secretKey = null;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        TlsKdfSecretKey result = (TlsKdfSecretKey) super.clone();
        result.kdf = (KDF) kdf.clone();
        result.label = label.clone();
        result.seed = seed.clone();
        return result;
    }

    @Override
    public void generate() throws JSAFE_InvalidParameterException {
        // Only the key length is checked here; label, seed and secret are expected to have been
        // set by setKeyComponents.
        if (this.keyLength <= 0) {
            throw new JSAFE_InvalidParameterException(GENERATE_NOT_INIT_MSG
                    + "Key Length not set.");
        }
        AlgInputParams params = this.cryptoModule.newAlgInputParams();
        params.set("label", this.label);
        params.set("seed", this.seed);
        params.set("keyBits", this.keyLength);
        // The derived key replaces any previous one.
        this.key = this.kdf.generate(this.secretKey, params);
    }
}
