/*
 * Describes an AES or XTS-AES secret key. The constructor normalizes the requested name, derives
 * the key length in bits from it, and stores both. generate later asks the module for a key
 * generator under the stored name and draws a key of the stored length from the random object.
 * checkReadyToGenerate refuses to proceed until a random object has been set.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KeyGenerator;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

final class AesSecretKey extends JSAFE_SecretKey {
    private static final int AES_KEY_ID = 1;

    private static final String AES128_NAME = "AES128";

    private static final String AES192_NAME = "AES192";

    private static final String AES256_NAME = "AES256";

    private static final String AES_NAME = "AES";

    private static final String ALG_NOT_SUPPORTED_MSG = "Algorithm not supported: ";

    // Normalized algorithm name.
    private String algorithmName;

    AesSecretKey(String algorithm, CryptoModule module) throws JSAFE_UnimplementedException {
        // This stays -1 when the name carries no size: plain "AES", "XTS-AES", or a normalized
        // name starting with neither prefix.
        int keySize = -1;
        String name = AlgorithmNames.normalizeSymmetricName(algorithm);
        if (name == null) {
            throw new JSAFE_UnimplementedException("Algorithm not supported: " + algorithm);
        }
        // Example: "AES192" gives 192, plain "AES" keeps -1, and any other AES-prefixed name such
        // as "AES512" throws.
        if (name.startsWith("AES")) {
            if (name.equalsIgnoreCase(AES128_NAME)) {
                keySize = 128;
            } else if (name.equalsIgnoreCase(AES192_NAME)) {
                keySize = 192;
            } else if (name.equalsIgnoreCase(AES256_NAME)) {
                keySize = 256;
            } else if (!name.equalsIgnoreCase(AES_NAME)) {
                throw new JSAFE_UnimplementedException("Algorithm not supported: " + algorithm);
            }
        }
        // XTS lengths are twice the AES size in the name: "XTS-AES128" gives 256 and "XTS-AES256"
        // gives 512.
        if (name.startsWith("XTS")) {
            if (name.equalsIgnoreCase("XTS-AES128")) {
                keySize = 256;
            } else if (name.equalsIgnoreCase("XTS-AES256")) {
                keySize = 512;
            } else if (!name.equalsIgnoreCase("XTS-AES")) {
                throw new JSAFE_UnimplementedException("Algorithm not supported: " + algorithm);
            }
        }
        init(module, name, algorithm, keySize);
    }

    private void init(CryptoModule module, String name, String algorithm, int keySize) {
        this.cryptoModule = module;
        this.algorithm = algorithm;
        // Always pass AES without the key size for AES key generation.
        if (name.startsWith("AES")) {
            this.algorithmName = AES_NAME;
        } else {
            this.algorithmName = name;
        }
        // keyLength can be -1 here, leaving the length to be set before generation.
        this.keyLength = keySize;
    }

    @Override
    protected int getAlgorithmComponentCount() {
        // Reports a component count of 1.
        return AES_KEY_ID;
    }

    @Override
    protected void setKeyComponents(byte[]... keyData) {
        // Does nothing.
    }

    @Override
    protected void checkReadyToGenerate() throws JSAFE_InvalidUseException {
        if (random == null) {
            throw new JSAFE_InvalidUseException("Need a random object.");
        }
    }

    @Override
    public boolean checkKeyLength(int length) {
        boolean result = false;
        // Example: a length of 160 inside the min/max range passes here but is rejected below when
        // the algorithm starts with "AES".
        if (length <= getMaximumKeyLength() && length >= getMinimumKeyLength()) {
            result = true;
        }
        // check for AES valid key size (128, 192 or 256 bits).
        if (this.algorithm.startsWith("AES") && length != 128 && length != 192 && length != 256) {
            result = false;
        }
        return result;
    }

    @Override
    public void clearSensitiveData() {
        super.clearSensitiveData();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        AesSecretKey result = (AesSecretKey)super.clone();
        result.algorithmName = algorithmName;
        return result;
    }

    @Override
    public void generate() {
        KeyGenerator generator = this.cryptoModule.newKeyGenerator(this.algorithmName);
        try {
            // Only PKCS11 devices get the extra generator configuration.
            if (getDevice().equalsIgnoreCase(Device.PKCS11.toString())) {
                configureGenerator(generator);
            }
            RandomHelper.check(this.random);
            // The finally block wipes the generator even when generation throws.
            this.key = generator.generate(this.keyLength, this.random);
        } finally { 
            SensitiveDataWiper.clearSensitive(generator);
        }
    }
}
