/*
 * Produces SSS shared-secret keys from an SSSParameterSpec; the size-only and random-only init
 * paths throw. engineInit checks the key size, stores the threshold, secret, xData and digest, and
 * hands them to the module generator. The generated SharedSecretKey's modulus, yData and
 * digestData are combined with the stored values into an SSSKeySpec wrapped in an SssSecretKey.
 * reset wipes the stored state and requires a new init.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.SharedSecretKey;
import com.rsa.jsafe.provider.SSSKeySpec;
import com.rsa.jsafe.provider.SSSParameterSpec;

import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.SecretKey;

import support.text.format.util.MessageUtils;

public class SssKeyGenerator extends KeyGeneratorBase {
    private byte[] secret;
    private byte[][] xData;
    private int keyThreshold;
    private String digest;

    private boolean initialized = false;

    public SssKeyGenerator(SecurityContext p, List<Device> d) {
        // The default size is 0; the overridden checkKeySize and engineInit overloads decide the
        // size instead.
        super("SSS", 0, p, d, null);
    }

    int checkKeySize(int size) {
        if (size >= 128 && size <= 4096) {
            return size;
        } else {
            throw new InvalidParameterException(MessageUtils.withValue("Illegal key size. actual ", size));
        }
    }

    SecretKey wrapKey(com.rsa.crypto.SecretKey k) {
        SharedSecretKey sk = (SharedSecretKey) k;
        AlgInputParams la = (AlgInputParams) sk.getSharedParams();
        byte[] modulus = (byte[]) la.get("modulus");
        byte[][] yData = (byte[][]) la.get("yData");
        byte[] digestData = (byte[]) la.get("digestData");

        SSSKeySpec ks = new SSSKeySpec(keyThreshold, modulus, xData, yData, digest, digestData);

        SssSecretKey ssk = new SssSecretKey(ks);
        // The library key and the modulus and yData arrays are wiped only after SSSKeySpec and
        // SssSecretKey have been built from them.
        sk.clearSensitiveData();
        SensitiveDataWiper.clear(yData);
        SensitiveDataWiper.clear(modulus);
        return ssk;
    }

    void reset() {
        super.reset();
        // Clearing the flag makes engineGenerateKey refuse until a new SSSParameterSpec init; the
        // secret and xData are wiped before they are dropped.
        initialized = false;

        keyThreshold = 0;

        SensitiveDataWiper.clear(secret);
        secret = null;

        SensitiveDataWiper.clear(xData);
        xData = null;

        digest = null;
    }

    @Override
    public SecretKey engineGenerateKey() {
        if (!initialized) {
            throw new SecurityException("SSS key generator has not been initialized.");
        }
        try {
            return super.engineGenerateKey();
        }  catch (InvalidAlgorithmParameterException e) {
            throw new SecurityException(e.getMessage());
        } catch (CryptoException e) {
            throw new SecurityException(e.getMessage());
        }
    }

    public void engineInit(int keySize, SecureRandom random) {
        throw new UnsupportedOperationException("Algorithm parameters are required.");
    }

    public void engineInit(SecureRandom random) {
        throw new UnsupportedOperationException("Algorithm parameters are required.");
    }

    public void engineInit(AlgorithmParameterSpec parameterSpec, SecureRandom random)
        throws java.security.InvalidAlgorithmParameterException {
        if (parameterSpec instanceof SSSParameterSpec) {
            SSSParameterSpec params = (SSSParameterSpec) parameterSpec;
            // The size is checked first, so an out-of-range size throws before any field changes;
            // this call also sets the base strength and random.
            initialize(params.getKeySize(), random);
            AlgInputParams inputParams = module.newAlgInputParams();
            keyThreshold = params.getKeyThreshold();
            inputParams.set("keyThreshold", keyThreshold);
            secret = params.getSecret();
            inputParams.set("secret", secret);
            xData = params.getXData();
            inputParams.set("xData", xData);
            digest = params.getDigest();
            inputParams.set("digest", digest);
            try {
                keyGenerator.initialize(inputParams);
            } catch (InvalidAlgorithmParameterException  e) {
                throw new java.security.InvalidAlgorithmParameterException(e.getMessage());
            }
            // Set only after the module generator accepts the inputs. On rejection the fields keep
            // the new spec's values, but initialized is not set.
            initialized = true;
        } else {
            // ClearSignatureParams reaches the overridden reset through the base class, and any
            // other spec type throws.
            super.engineInit(parameterSpec, random);
        }
    }

}
