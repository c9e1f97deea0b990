/*
 * Creates the provider's service implementations by name from a registry built once when the class
 * loads. Each AlgorithmRegistry entry is stored under a key made of its service type and
 * lower-cased name, plus one key per alias, all mapped to the same SpiCreator. The typed methods
 * look up their service type, call the creator and cast the result. An unknown or null type or
 * name gives NoSuchAlgorithmException, and secure random services come back wrapped in
 * DelegatingSecureRandom.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.CipherSpi;

public class ServiceFactory {
    /**
     * When two entries share a name or alias, the one registered later wins, because put
     * overwrites the earlier value.
     */
    private static final Map providers = ServiceFactory.buildRegistry();

    public static BaseKeyFactory createKeyFactory(String algorithm, SecurityContext context, List options, CryptoModule module) throws NoSuchAlgorithmException {
        return (BaseKeyFactory)ServiceFactory.createSpi("KeyFactory", algorithm, null, context, options, module);
    }

    /**
     * Example: type "Cipher" with "AES" looks up "Cipher:aes". A creator's
     * InvalidAlgorithmParameterException becomes an unchecked SecurityException, so callers only
     * handle NoSuchAlgorithmException. Every typed method here passes null as the argument.
     */
    private static Object createSpi(String type, String algorithm, Object argument, SecurityContext context, List options, CryptoModule module) throws NoSuchAlgorithmException {
        if (type != null && algorithm != null) {
            SpiCreator spiCreator = (SpiCreator)providers.get(ServiceFactory.registryKey(type, algorithm));
            if (spiCreator != null) {
                try {
                    return spiCreator.create(argument, context, options, module);
                }
                catch (InvalidAlgorithmParameterException invalidAlgorithmParameterException) {
                    throw new SecurityException(invalidAlgorithmParameterException);
                }
            }
        }
        throw new NoSuchAlgorithmException(support.text.format.util.MessageUtils.concat("Unsupported algorithm ", algorithm));
    }

    // Lookup keys have the form "<service type>:<lower-case algorithm name>".
    private static String registryKey(String type, String algorithm) {
        return type + ":" + algorithm.toLowerCase();
    }

    /**
     * Builds the default generator from the context's primary and secondary random sources under
     * the name DefaultRandom, without a registry lookup.
     */
    public static SecureRandom defaultSecureRandom(SecurityContext context) {
        return new DelegatingSecureRandom("DefaultRandom", new SecureRandomImpl.DefaultGenerator(RandomSource.getPrimarySource(context), RandomSource.getSecondarySource(context)));
    }

    // Registers every entry under its name and under each of its aliases.
    private static Map buildRegistry() {
        HashMap registry = new HashMap();
        for (AlgorithmEntry entry : (List<AlgorithmEntry>)AlgorithmRegistry.getEntries()) {
            registry.put(ServiceFactory.registryKey(entry.getType(), entry.getName()), entry.getCreator());
            // Entries without aliases are stored only under their name.
            if (entry.getAliases() == null) continue;
            for (int i = 0; i < entry.getAliases().length; ++i) {
                registry.put(ServiceFactory.registryKey(entry.getType(), entry.getAliases()[i]), entry.getCreator());
            }
        }
        return registry;
    }

    /**
     * Only the key-factory and secret-key-factory methods forward a crypto module. The other
     * lookups pass null.
     */
    public static CipherSpi createCipher(String algorithm, SecurityContext context, List options) throws NoSuchAlgorithmException {
        return (CipherSpi)ServiceFactory.createSpi("Cipher", algorithm, null, context, options, null);
    }

    public static DigestEngine createMessageDigest(String algorithm, SecurityContext context, List options) throws NoSuchAlgorithmException {
        return (DigestEngine)ServiceFactory.createSpi("MessageDigest", algorithm, null, context, options, null);
    }

    public static AbstractSecretKeyFactory createSecretKeyFactory(String algorithm, SecurityContext context, List options, CryptoModule module) throws NoSuchAlgorithmException {
        return (AbstractSecretKeyFactory)ServiceFactory.createSpi("SecretKeyFactory", algorithm, null, context, options, module);
    }

    public static JsafeSignature createSignature(String algorithm, SecurityContext context, List options) throws NoSuchAlgorithmException {
        return (JsafeSignature)ServiceFactory.createSpi("Signature", algorithm, null, context, options, null);
    }

    public static SecureRandomImpl createSecureRandomImpl(String algorithm, SecurityContext context, List options) throws NoSuchAlgorithmException {
        return (SecureRandomImpl)ServiceFactory.createSpi("SecureRandom", algorithm, null, context, options, null);
    }

    /**
     * An unknown name fails with NoSuchAlgorithmException before any wrapper is built.
     */
    public static SecureRandom createSecureRandom(String algorithm, SecurityContext context, List options) throws NoSuchAlgorithmException {
        return new DelegatingSecureRandom(algorithm, ServiceFactory.createSecureRandomImpl(algorithm, context, options));
    }

    public static IncrementalCipher createMac(String algorithm, SecurityContext context, List options) throws NoSuchAlgorithmException {
        return (IncrementalCipher)ServiceFactory.createSpi("Mac", algorithm, null, context, options, null);
    }

    public static KeyAgreementBase createKeyAgreement(String algorithm, SecurityContext context, List options) throws NoSuchAlgorithmException {
        return (KeyAgreementBase)ServiceFactory.createSpi("KeyAgreement", algorithm, null, context, options, null);
    }

    public static KeyGeneratorBase createKeyGenerator(String algorithm, SecurityContext context, List options) throws NoSuchAlgorithmException {
        return (KeyGeneratorBase)ServiceFactory.createSpi("KeyGenerator", algorithm, null, context, options, null);
    }
}
