/*
 * Generates Poly1305 keys only after initialization with a Poly1305ParameterSpec, whose nonce and
 * key are passed to the module generator as "nonce" and "secret". The size-only and random-only
 * init paths always throw, so the base class never lazily initializes this generator. Library
 * exceptions raised while generating are rethrown as SecurityException.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.jsafe.provider.Poly1305ParameterSpec;

import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.SecretKey;

import support.text.format.util.MessageUtils;

public class Poly1305KeyGenerator extends KeyGeneratorBase {

    private static final String initRequiredMessage =
        "Initialization with Poly1305ParameterSpec is required to specify the nonce and key.";

    /**
     * Set only when engineInit with a Poly1305ParameterSpec completes; engineGenerateKey refuses
     * to run before that.
     */
    private boolean initialized;

    public Poly1305KeyGenerator(SecurityContext p, List<Device> d) {
        super("Poly1305", 256, p, d, null);
    }

    public SecretKey engineGenerateKey() {
        if (!initialized) {
            throw new SecurityException("Poly1305 key generator has not been initialized.");
        }
        try {
            return super.engineGenerateKey();
        } catch (InvalidAlgorithmParameterException e) {
            throw new SecurityException(e.getMessage());
        } catch (CryptoException e) {
            throw new SecurityException(e.getMessage());
        }
    }

    public void engineInit(int keySize, SecureRandom random) {
        throw new InvalidParameterException(initRequiredMessage);
    }

    public void engineInit(SecureRandom random) {
        throw new InvalidParameterException(initRequiredMessage);
    }

    public void engineInit(AlgorithmParameterSpec parameterSpec, SecureRandom random)
        throws java.security.InvalidAlgorithmParameterException {
        if (!(parameterSpec instanceof Poly1305ParameterSpec)) {
            throw new java.security.InvalidAlgorithmParameterException(
                MessageUtils.start("Poly1305 initialization with ").append(parameterSpec.getClass().getName()).append(" is not supported").toString());
        }
        Poly1305ParameterSpec params = (Poly1305ParameterSpec) parameterSpec;
        AlgInputParams algInputParams = module.newAlgInputParams();
        algInputParams.set("nonce", params.getNonce());
        algInputParams.set("secret", params.getKey());
        try {
            // The module generator is initialized before the base class, so a rejected spec leaves
            // random and initialized untouched. keySize here is the fixed 256 field, which the
            // base checkKeySize accepts.
            keyGenerator.initialize(algInputParams);
        } catch (InvalidAlgorithmParameterException e) {
            throw new java.security.InvalidAlgorithmParameterException(e.getMessage());
        }
        super.initialize(keySize, random);
        initialized = true;
    }

}
