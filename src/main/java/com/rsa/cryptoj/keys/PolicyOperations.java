/*
 * Static entry points that route a checked value to the AlgorithmPolicy of an
 * ObservedCryptoModule. Each method casts the module and fetches its settings. It then calls the
 * single policy check selected by the operation code, and throws Error for any code it does not
 * handle. The module must therefore be an ObservedCryptoModule, or the cast throws
 * ClassCastException.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecretKey;

import java.security.InvalidAlgorithmParameterException;

public class PolicyOperations {
    /**
     * The meaning of a code depends on the method. OPERATION_PRIVATE selects the signing-key check
     * for private keys but the SHA-1 check for strings.
     */
    public static final int OPERATION_PARAMS = 1;
    public static final int OPERATION_PRIVATE = 2;
    public static final int OPERATION_KEY = 3;
    
    /**
     * Accepts only OPERATION_PARAMS, for key-generation parameters.
     */
    public static void applyParams(int operationType, CryptoModule module, AlgInputParams params) throws InvalidAlgorithmParameterException {
        ObservedCryptoModule obs = (ObservedCryptoModule) module;
        AlgorithmPolicy policy = obs.getSettings();
        switch (operationType) {
        case OPERATION_PARAMS:
            policy.checkKeyGenParams(params);
            break;
        default: throw new Error("Unknown operationID.");
        }
    }

    /**
     * OPERATION_PRIVATE applies the signing-key minimums, and OPERATION_KEY applies the private
     * key size check.
     */
    public static void applyPrivateKey(int operationType, CryptoModule module, PrivateKey key) {
        ObservedCryptoModule obs = (ObservedCryptoModule) module;
        AlgorithmPolicy policy = obs.getSettings();
        switch (operationType) {
        case OPERATION_PRIVATE: policy.checkSigningKey(key); break;
        case OPERATION_KEY: policy.checkPrivateKeySize(key); break;
        default: throw new Error("Unknown operationID.");
        }
    }

    /**
     * Accepts only OPERATION_KEY.
     */
    public static void applyPublicKey(int operationType, CryptoModule module, PublicKey key) {
        ObservedCryptoModule obs = (ObservedCryptoModule) module;
        AlgorithmPolicy policy = obs.getSettings();
        switch (operationType) {
        case OPERATION_KEY: policy.checkPublicKeySize(key); break;
        default: throw new Error("Unknown operationID.");
        }
    }
    
    public static void applySecretKey(int operationType, CryptoModule module, SecretKey key) {
        ObservedCryptoModule obs = (ObservedCryptoModule) module;
        AlgorithmPolicy policy = obs.getSettings();
        switch (operationType) {
        case OPERATION_KEY: policy.checkSecretKey(key); break;
        default: throw new Error("Unknown operationID.");
        }
    }

    /**
     * Accepts only OPERATION_PRIVATE, which runs checkSha1 on the string. The error for any other
     * code includes that code.
     */
    public static void applyString(int operationType, CryptoModule module, String s) {
        ObservedCryptoModule obs = (ObservedCryptoModule) module;
        AlgorithmPolicy policy = obs.getSettings();
        switch (operationType) {
        case OPERATION_PRIVATE: policy.checkSha1(s); break;
        default: throw new Error("Unknown operationID. " + operationType);
        }
    }
}
