/*
 * Derives TLS-style secret keys. The constructor fixes a KDF and the module that supplied it.
 * Generation puts the spec's label, seed and key size into module parameters, wraps the spec's
 * secret as a module key, runs the KDF and wraps its output in a BaseSecretKey. Getting a key spec
 * or translating a key is not offered.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KDF;
import com.rsa.jsafe.provider.TLSKDFKeyGenSpec;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.SecretKey;

/**
 * Secret key factory for the TLS pseudo-random functions ("KDFTLS10", "KDFTLS12/SHA256", ...): it
 * derives keys from a TLSKDFKeyGenSpec through the module's KDF. Key specs and translation are
 * not supported.
 */
class KdfSecretKeyFactory extends AbstractSecretKeyFactory {

    private static final String UNSUPPORTED_MESSAGE = "Functionality not supported for this KDF.";
    private final KDF kdf;

    KdfSecretKeyFactory(String algorithm, SecurityContext context, List deviceTypes) {
        super(algorithm, context, deviceTypes, null);
        // One-element array used as an out-parameter, so getKDF can report which module it chose
        // beside the KDF it returns.
        CryptoModule[] moduleRef = new CryptoModule[1];
        kdf = ModuleSelector.getKDF(algorithm, provider, deviceTypes, moduleRef);
        // The module must be the one the KDF came from, because generation builds its parameters
        // and input key through this module.
        module = moduleRef[0];
    }

    /**
     * The spec's first value is the length of the output in bits.
     */
    @Override
    public SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        if (!(keySpec instanceof TLSKDFKeyGenSpec)) {
            throw new InvalidKeySpecException("The specified key spec is invalid.");
        }
        TLSKDFKeyGenSpec spec = (TLSKDFKeyGenSpec) keySpec;
        byte[] secret = spec.getSecret();
        com.rsa.crypto.SecretKey inputKey = null;
        try {
            AlgInputParams params = module.newAlgInputParams();
            params.set("label", spec.getLabel());
            params.set("seed", spec.getSeed());
            params.set("keyBits", spec.getKeyBits());
            inputKey = module.getKeyBuilder().newSecretKey(secret, 0, secret.length);
            return new BaseSecretKey(kdf.generate(inputKey, params));
        } catch (CryptoException e) {
            throw new InvalidKeySpecException(e);
        } finally {
            // Runs on success and on CryptoException alike; inputKey is still null when the
            // failure came before the key was built.
            SensitiveDataWiper.clear(secret);
            SensitiveDataWiper.clearSensitive(inputKey);
        }
    }

    @Override
    protected KeySpec engineGetKeySpec(SecretKey secretKey, Class keyClass) {
        throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
    }

    @Override
    public SecretKey engineTranslateKey(SecretKey secretKey) {
        throw new UnsupportedOperationException(UNSUPPORTED_MESSAGE);
    }
}
