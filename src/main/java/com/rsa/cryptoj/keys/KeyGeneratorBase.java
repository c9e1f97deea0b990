/*
 * Implements the JCE key generator SPI over a module key generator. The constructor binds the
 * generator from a given module or from the first device whose module supports the algorithm. Each
 * size-based init path funnels into initialize, which validates the size through the overridable
 * checkKeySize and adapts the caller's random. engineGenerateKey generates with that strength and
 * random, lazily initializing at the default keySize when no random is set, and wraps the result
 * according to the module type.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KeyGenerator;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecureRandom;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

import support.text.format.util.MessageUtils;

public abstract class KeyGeneratorBase extends KeyGeneratorSpi {
    private static final String illegalKeySizeMessage = "Illegal key size.";
    private static final String algorithmParamsRequiredMessage = "Algorithm parameters are required.";
    private final SecurityContext provider;
    CryptoModule module;
    private SecureRandom random;
    private int strength;
    /**
     * Default size in bits. engineInit(SecureRandom) uses it, and unless overridden, checkKeySize
     * accepts only this value.
     */
    final int keySize;
    final KeyGenerator keyGenerator;

    protected KeyGeneratorBase(String algorithm, int checkedKeySize, SecurityContext providerContext,
                               List<Device> devices,
                               CryptoModule moduleOfOrigin) {
        provider = providerContext;
        keySize = checkedKeySize;
        keyGenerator = resolveGenerator(algorithm, providerContext, devices, moduleOfOrigin);
    }

    private KeyGenerator resolveGenerator(String algorithm, SecurityContext providerContext,
                                          List<Device> devices,
                                          CryptoModule moduleOfOrigin) {
        if (moduleOfOrigin != null) {
            module = moduleOfOrigin;
            return moduleOfOrigin.newKeyGenerator(algorithm);
        } else {
            // devices must be non-null here. A device is skipped when its module lookup or
            // generator creation fails; module is assigned only after both succeed, so it never
            // points at a failed device.
            for (Device d : devices) {
                try {
                    CryptoModule m = CryptoModuleFactory.getModule(providerContext, d);
                    KeyGenerator gen = m.newKeyGenerator(algorithm);
                    module = m;
                    return gen;
                } catch (NoSuchAlgorithmException | ModuleException ex) {
                    //try again
                }
            }
            throw new SecurityException(MessageUtils.join("Algorithm not supported", algorithm));
        }
    }

    int checkKeySize(int size) {
        if (keySize == size) {
            return keySize;
        } else {
            throw new InvalidParameterException(
                    MessageUtils.start("Illegal key size. expected ").append(keySize).append(" actual ")
                            .append(size).toString());
        }
    }

    SecretKey wrapKey(com.rsa.crypto.SecretKey k) {
        // PKCS#11 modules produce a DeviceSecretKey carrying the library key's algorithm name;
        // other modules produce a BaseSecretKey.
        return PKCS11Keys.isPkcs11Device(module) ? new DeviceSecretKey(k, k.getAlg()) : new BaseSecretKey(k);
    }

    void reset() {
        // Clearing random makes the next engineGenerateKey reinitialize at the default keySize;
        // strength itself is not reset.
        random = null;
        SensitiveDataWiper.clearSensitive(keyGenerator);
    }

    void initialize(int size, java.security.SecureRandom userRandom) {
        strength = checkKeySize(size);
        random = RandomSourceFactory.adapt(userRandom, provider);
    }

    public void engineInit(java.security.SecureRandom random) {
        initialize(keySize, random);
    }

    public void engineInit(int keysize, java.security.SecureRandom random) {
        initialize(keysize, random);
    }

    public void engineInit(AlgorithmParameterSpec parameterSpec, java.security.SecureRandom random)
            throws InvalidAlgorithmParameterException {
      if (parameterSpec instanceof ClearSignatureParams) {
        reset();
      } else {
        throw new InvalidAlgorithmParameterException(
                  "Initialization with AlgorithmParameterSpec is inappropriate for this key generator.");
      }

    }

    public SecretKey engineGenerateKey() {
        // Lazy initialization: a DesedeKeyGenerator that was never initialized calls
        // initialize(192, null), checkKeySize(192) returns 192, and generation runs at strength
        // 192.
        if (random == null) {
            engineInit(null);
        }
        RandomHelper.check(random);
        com.rsa.crypto.SecretKey secretKey = keyGenerator.generate(strength, random);
        return wrapKey(secretKey);
    }
}
