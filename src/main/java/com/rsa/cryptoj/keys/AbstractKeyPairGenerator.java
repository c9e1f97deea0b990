/*
 * Adapts a module key pair generator to the JCA KeyPairGenerator API. The constructor binds a
 * module and its generator, either the one passed in or the first device whose module supports the
 * algorithm. Both initialize paths call the subclass configure hook with the context's FIPS flag,
 * build module parameters, adapt the caller's random and initialize the module generator.
 * generateKeyPair runs only after one of them has succeeded, and wraps both halves through
 * KeyWrapperFactory with the bound module.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.ncm.key.DeviceKeyPairGenerator;
import com.rsa.crypto.ncm.key.KeyAttributeSetter;
import com.rsa.jsafe.provider.PKCS11KeyAttribute;
import com.rsa.jsafe.provider.PKCS11KeyGenParamSpec;

import java.io.Serializable;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

public abstract class AbstractKeyPairGenerator extends KeyPairGenerator implements Serializable {
    SecurityContext provider;
    boolean initialized;
    SecureRandom random;
    com.rsa.crypto.KeyPairGenerator generator;
    CryptoModule module;
    static final String parameterMismatchMessage = "Parameters not valid for key generation algorithm.";

    /**
     * A supplied cryptoModule takes precedence and devices is ignored. Otherwise devices are tried
     * in order, skipping any whose module lookup or generator creation fails. If all of them fail,
     * NoSuchAlgorithmException is thrown; if devices is null, neither module nor generator is set.
     */
    protected AbstractKeyPairGenerator(String algorithm, SecurityContext p, List<Device> devices,
                                       CryptoModule cryptoModule) {
        super(algorithm);
        provider = p;
        if (cryptoModule != null) {
            module = cryptoModule;
            generator = module.newKeyPairGenerator(algorithm);
        } else {
            if (devices != null) {
                for (Device d : devices) {
                    try {
                        module = CryptoModuleFactory.getModule(p, d);
                        generator = module.newKeyPairGenerator(algorithm);
                        return;
                    } catch (NoSuchAlgorithmException | ModuleException ex) {
                        //try again
                    }
                }
                throw new NoSuchAlgorithmException("Algorithm not supported on any devices");
            }
        }
    }

    /**
     * A null list does nothing. The generator is cast to DeviceKeyPairGenerator, so attributes on
     * any other generator type throw ClassCastException.
     */
    private void setKeyAttributes(List<PKCS11KeyAttribute> keyAttributes) {
        if (keyAttributes != null) {
            KeyAttributeSetter nc = (DeviceKeyPairGenerator) this.generator;
            for (PKCS11KeyAttribute a : keyAttributes) {
                nc.setAttribute(a.getAttributeId(), a.getValue());
            }
        }
    }

    abstract AlgorithmParams buildParams(int keySize, SecureRandom random);

    abstract AlgorithmParams buildParams(AlgorithmParameterSpec parameterSpec) throws InvalidAlgorithmParameterException;

    abstract String algorithmName();

    abstract void configure(int keySize, boolean fipsMode);

    abstract void configure(AlgorithmParameterSpec parameterSpec, boolean fipsMode)
        throws InvalidAlgorithmParameterException;

    void clearSensitiveData() {
        generator.clearSensitiveData();
    }

    public KeyPair generateKeyPair() {
        com.rsa.crypto.KeyPair rsaKeyPair;
        if (!initialized) {
            throw new CryptoException("Key pair generation not initialized.");
        }
        RandomHelper.check(random);
        try {
            rsaKeyPair = generator.generate();
        } catch (NullPointerException e) {
            throw new IllegalStateException(parameterMismatchMessage);
        }
        return new KeyPair(KeyWrapperFactory.createPublicKey(algorithmName(), rsaKeyPair.getPublic(), module),
                KeyWrapperFactory.createPrivateKey(algorithmName(), rsaKeyPair.getPrivate(), module));
    }

    public void initialize(int keySize) {
        initialize(keySize, null);
    }

    public void initialize(int keySize, java.security.SecureRandom userRandom) {
        configure(keySize, provider.isFipsMode());
        SecureRandom adapter = RandomSourceFactory.adapt(userRandom, provider);
        AlgorithmParams params = buildParams(keySize, adapter);
        try {
            // random is stored before the module call, so it changes even when initialization is
            // rejected. The module's exception becomes the unchecked SecurityException because
            // this overload declares no checked exception.
            random = adapter;
            generator.initialize(params, adapter);
            initialized = true;
        } catch (com.rsa.crypto.InvalidAlgorithmParameterException iape) {
            throw new SecurityException(iape.getMessage());
        }
    }

    public void initialize(AlgorithmParameterSpec params, java.security.SecureRandom userRandom)
        throws InvalidAlgorithmParameterException {
        configure(params, provider.isFipsMode());
        // ClearSignatureParams only wipes the module generator; initialized is not touched.
        if (params instanceof ClearSignatureParams) {
            clearSensitiveData();
        } else {
            List<PKCS11KeyAttribute> keyAttributes = null;
            if (params instanceof PKCS11KeyGenParamSpec) {
                PKCS11KeyGenParamSpec p = (PKCS11KeyGenParamSpec) params;
                keyAttributes = p.getKeyAttributes();
                AlgorithmParameterSpec keySpec = p.getKeySpec();
                // Without a keySpec, the key strength drives the int overload and the attributes
                // are applied afterwards. With a keySpec, the inner spec replaces params;
                // configure already ran on the wrapping spec, so only buildParams sees the inner
                // one.
                if (keySpec == null) {
                    initialize(p.getKeyStrength(), userRandom);
                    setKeyAttributes(keyAttributes);
                    return;
                } else {
                    params = keySpec;
                }
            }
            SecureRandom adapter = RandomSourceFactory.adapt(userRandom, provider);
            AlgorithmParams baseParams = buildParams(params);
            try {
                random = adapter;
                // Attributes are applied after the module generator is initialized and before
                // initialized is set. The module exception is rethrown as the checked JCA type
                // this overload declares.
                generator.initialize(baseParams, adapter);
                setKeyAttributes(keyAttributes);
                initialized = true;
            } catch (com.rsa.crypto.InvalidAlgorithmParameterException iape) {
                throw new InvalidAlgorithmParameterException(iape.getMessage());
            }
        }
    }
}
