/*
 * A `Provider.Service` built from an `AlgorithmEntry`, whose type, algorithm name and aliases are
 * registered with the provider. When the JCA asks for an implementation, `newInstance` hands the
 * parameter, a random context, the option list and the crypto module to the entry's factory.
 * Because `newInstance` is overridden, the class-name argument passed to the superclass is not
 * used to load a class here.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import support.text.format.util.MessageUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.Arrays;
import java.util.List;

/**
 * Crypto service that retrieves a corresponding SPI instance from an implementation
 * factory according to the passed initial parameter value. 
 *
 */
public class CryptoService extends Provider.Service {
    private final SpiCreator implFactory;
    private final SecurityContext random;
    private final List options;
    private final CryptoModule module;
    
    public CryptoService(Provider provider,
                         AlgorithmEntry entry,
                         SecurityContext random,
                         List options,
                         CryptoModule module) {
        // The algorithm name also fills the class-name slot, and no attributes are given (null).
        super(provider, entry.type, entry.algorithm, entry.algorithm, Arrays.asList(entry.aliases), null);
        implFactory = entry.factory;
        this.random = random;
        this.options = options;
        this.module = module;
    }
    
    @Override
    public Object newInstance(Object param) throws NoSuchAlgorithmException {
        if (implFactory == null) {
            throw new NoSuchAlgorithmException();
        }
        
        try {
            // With no context set at construction, `FipsContextHolder` supplies one on each call
            // rather than once. The field itself is never changed.
            SecurityContext oldRandom = random;
            if (oldRandom == null) {
                oldRandom = FipsContextHolder.getContext();
            }
            return implFactory.create(param, oldRandom, options, module);
        } catch (InvalidAlgorithmParameterException ex) {
            throw new NoSuchAlgorithmException(ex);
        } catch (SecurityException ex) {
            throw new NoSuchAlgorithmException(ex);
        } catch (Exception ex) {
            throw new NoSuchAlgorithmException
                (MessageUtils.builder("Error constructing implementation (algorithm: ")
                                   .append(getAlgorithm()).append(", provider: ")
                                   .append(getProvider().getName()).append(")").toString(), ex);
        }
    }
}
