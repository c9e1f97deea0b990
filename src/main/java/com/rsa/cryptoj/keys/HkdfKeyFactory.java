/*
 * Abstract secret-key factory that derives keys with an HKDF variant named by the subclass. The
 * constructor gets the KDF from ModuleSelector and learns which crypto module supplied it.
 * engineGenerateSecret turns an HKDFSpec into module input parameters, wraps the input key
 * material as a module key, runs the KDF and wipes that module key. Getting a spec back from a
 * key, or translating a key, is not supported.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KDF;
import com.rsa.crypto.KeyBuilder;
import com.rsa.jsafe.provider.HKDFSpec;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.SecretKey;

public abstract class HkdfKeyFactory extends AbstractSecretKeyFactory {

    private static final String unsupportedMessage = "Functionality not supported for this KDF.";
    private KDF kdf;

    HkdfKeyFactory(String algorithm, SecurityContext securityContext, List acceptableAlgs) {
        super(algorithm, securityContext, acceptableAlgs, null);
        // the lookup reports the module it chose through the one-element array
        CryptoModule[] cryptoModuleRef = new CryptoModule[1];
        kdf = ModuleSelector.getKDF(algorithm, provider, deviceTypes, cryptoModuleRef);
        // module is set here, after super received null, so the helpers below use the same module
        // that supplied kdf.
        module = cryptoModuleRef[0];
    }

    /**
     * keyBits and expand are always set; info, salt and iv are set only when the spec holds a
     * non-null value.
     */
    private AlgInputParams toAlgInputParams(HKDFSpec spec) {
        AlgInputParams inputParams = module.newAlgInputParams();
        inputParams.set("keyBits", spec.getKeyLength());
        inputParams.set("expand", spec.justExpand());
        if (spec.getOtherInfo() != null) {
            inputParams.set("info", spec.getOtherInfo());
        }
        if (spec.getSalt() != null) {
            inputParams.set("salt", spec.getSalt());
        }
        if (spec.getIv() != null) {
            inputParams.set("iv", spec.getIv());
        }
        return inputParams;
    }

    private SecretKey generateKey(byte[] key, AlgInputParams inputParams) {
        KeyBuilder keyBuilder = module.getKeyBuilder();
        // Null input key material gives a null module key, which is passed to the KDF as it is.
        com.rsa.crypto.SecretKey inputKey = (key == null) ? null : keyBuilder.newSecretKey(key, 0, key.length);
        BaseSecretKey secretKey = new BaseSecretKey(kdf.generate(inputKey, inputParams));
        // The module key built from the caller's bytes is wiped once the derived key exists.
        SensitiveDataWiper.clearSensitive(inputKey);
        return secretKey;
    }

    @Override
    public SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        if (!(keySpec instanceof HKDFSpec)) {
            throw new InvalidKeySpecException("The specified key spec is invalid.");
        }
        try {
            HKDFSpec hkdfSpec = (HKDFSpec) keySpec;
            AlgInputParams inputParams = toAlgInputParams(hkdfSpec);
            return generateKey(hkdfSpec.getIkm(), inputParams);
        } catch (CryptoException e) {
            throw new InvalidKeySpecException(e);
        }
    }

    @Override
    protected KeySpec engineGetKeySpec(SecretKey secretKey, Class keyClass) {
        throw new UnsupportedOperationException(unsupportedMessage);
    }

    @Override
    public SecretKey engineTranslateKey(SecretKey secretKey) {
        throw new UnsupportedOperationException(unsupportedMessage);
    }
}
