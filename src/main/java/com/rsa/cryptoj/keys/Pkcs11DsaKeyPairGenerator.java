/*
 * Adapts the DSA key pair generator to PKCS#11 tokens. Initialization with a PKCS11KeyGenSpec
 * opens the token module and a generator from it, then picks the parameters passed to the DSA
 * base. Unlike the base class, key generation refuses to run until initialization has completed,
 * and a close-session spec is accepted and does nothing.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.provider.PKCS11CloseSessionParameterSpec;
import com.rsa.jsafe.provider.PKCS11KeyGenSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

public class Pkcs11DsaKeyPairGenerator extends DsaKeyPairGenerator {
	private static final String notInitializedMessage = "PKCS11 is not initialized";
	
    /**
     * The module reaches the base class as null and is replaced when initialize receives a
     * PKCS11KeyGenSpec.
     */
    public Pkcs11DsaKeyPairGenerator(SecurityContext sec, List algs) {
    	super(sec, null, null);
    }
    
    @Override
    public KeyPair generateKeyPair() {
        // There is no 2048-bit default here: generating before initialization throws.
        if (!initialized)
        	throw new SecurityException(notInitializedMessage);
        return super.generateKeyPair();
    }
    
    @Override
    public void initialize(AlgorithmParameterSpec aps, SecureRandom r)
    throws InvalidAlgorithmParameterException {
    	// a close-session request needs no initialization
    	if (aps instanceof PKCS11CloseSessionParameterSpec) {
    		return;
    	}
    	else if (aps instanceof PKCS11KeyGenSpec) {
    		PKCS11KeyGenSpec sp = (PKCS11KeyGenSpec)aps;
    		
    		// The inherited module and generator fields are both replaced before any parameters
    		// are applied.
    		module        = PKCS11Keys.openModule(provider, sp.getSessionSpec());
    		generator     = module.newKeyPairGenerator(getAlgorithm());

     		int size = sp.getKeySize();
    		
    		AlgorithmParameterSpec newAps;
    		
    		// Parameters come from the key spec when it is given, from the size and attributes when
    		// attributes are given, and otherwise only the key size is used.
    		if (sp.getKeySpec() != null) {
    			newAps = PKCS11Keys.keyGenParamsFromSpec(sp.getKeySpec(), sp.getPrivateKeyAttributes(), sp.getPublicKeyAttributes());
    		} else if (sp.getPrivateKeyAttributes() != null || sp.getPublicKeyAttributes() != null) {
    			newAps = PKCS11Keys.keyGenParams(sp.getKeySize(), sp.getPrivateKeyAttributes(), sp.getPublicKeyAttributes());
    		} else {
    			// With only a key size, the base class's size path is used, e.g. a 2048-bit spec
    			// with no key spec and no attributes.
    			super.initialize(size, r);
    			return;
    		}

        	super.initialize(newAps, r);
    	} else {
    		throw new InvalidAlgorithmParameterException("Parameters not valid for key generation algorithm.");
    	}
    }
}
