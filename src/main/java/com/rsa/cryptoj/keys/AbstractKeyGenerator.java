package com.rsa.cryptoj.keys;

import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Base of the TLS PRF key generator. It is initialised with the JVM's TLS PRF parameter spec,
 * whose values (secret, label, seed, output length and PRF digest) are read through its public
 * getters and kept in spec.
 */
abstract class AbstractKeyGenerator extends KeyGeneratorSpi {

    private static final String INIT_MESSAGE = "TlsPrfGenerator must be initialized using a TlsPrfParameterSpec.";

    final SecurityContext provider;
    final List attributes;
    /**
     * Set together with initialized by a successful parameter-spec init; a failed init leaves both
     * as they were.
     */
    PrfSpec spec;
    boolean initialized;

    AbstractKeyGenerator(SecurityContext provider, List attributes) {
        this.provider = provider;
        this.attributes = attributes;
    }

    /**
     * The values of a TLS PRF parameter spec.
     */
    static final class PrfSpec {
        private final SecretKey secret;
        private final String label;
        private final byte[] seed;
        private final int outputLength;
        private final String prfHashAlg;

        PrfSpec(SecretKey secret, String label, byte[] seed, int outputLength, String prfHashAlg) {
            this.secret = secret;
            this.label = label;
            this.seed = seed;
            this.outputLength = outputLength;
            this.prfHashAlg = prfHashAlg;
        }

        SecretKey getSecret() {
            return secret;
        }

        String getLabel() {
            return label;
        }

        byte[] getSeed() {
            // Copied so callers can't change the stored seed; a null seed throws
            // NullPointerException here.
            return seed.clone();
        }

        int getOutputLength() {
            return outputLength;
        }

        String getPrfHashAlg() {
            return prfHashAlg;
        }
    }

    @Override
    protected void engineInit(SecureRandom random) {
        // Only the parameter-spec form initialises; InvalidParameterException is unchecked.
        throw new InvalidParameterException(INIT_MESSAGE);
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
        throw new InvalidParameterException(INIT_MESSAGE);
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        // Matched by class-name suffix, so any class with such a name passes; its values are then
        // read by calling its getters reflectively.
        if (params == null || !params.getClass().getName().endsWith("TlsPrfParameterSpec")) {
            throw new InvalidAlgorithmParameterException(INIT_MESSAGE);
        }
        try {
            // A bad cast or a null output length fails as a RuntimeException; both catch paths
            // give the same message.
            this.spec = new PrfSpec((SecretKey) get(params, "getSecret"), (String) get(params, "getLabel"),
                    (byte[]) get(params, "getSeed"), ((Integer) get(params, "getOutputLength")).intValue(),
                    (String) get(params, "getPRFHashAlg"));
        } catch (ReflectiveOperationException e) {
            throw new InvalidAlgorithmParameterException(INIT_MESSAGE);
        } catch (RuntimeException e) {
            throw new InvalidAlgorithmParameterException(INIT_MESSAGE);
        }
        // Set only after spec is built, so a failed init never marks the generator initialised.
        this.initialized = true;
    }

    private static Object get(Object params, String getter) throws ReflectiveOperationException {
        // getMethod finds public methods only, inherited ones included.
        Method method = params.getClass().getMethod(getter);
        return method.invoke(params);
    }
}
