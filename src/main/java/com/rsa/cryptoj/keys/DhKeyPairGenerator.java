/*
 * Builds Diffie-Hellman domain parameters for AbstractKeyPairGenerator from a requested key size
 * or from a caller-supplied parameter spec, and leaves key generation to the base class. A size is
 * checked against FIPS strength first. It is then served from a fixed parameter set when
 * DhParamSets has one, and otherwise generated through the module's "DSA" parameter generator.
 * Specs are converted to the key builder's DH parameters according to their concrete type, and
 * FIPS mode demands a subprime Q. The methods read the inherited module and provider fields.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.provider.X942DHParameterSpec;
import com.rsa.jsafe.security.spec.DSADomainParameterGenerationSpec;

import support.text.format.util.MessageUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.util.List;

import javax.crypto.spec.DHParameterSpec;

/**
 * Diffie-Hellman key pair generator implementation.
 */
public class DhKeyPairGenerator extends AbstractKeyPairGenerator {
	/**
	 * Passes a null module to the base class under the algorithm name "DH".
	 */
	public DhKeyPairGenerator(SecurityContext sec, List algs) {
		super("DH", sec, algs, null);
	}
	
	/**
	 * FIPS mode accepts only sizes of 2048 bits or more, so 1024 is refused and 3072 passes.
	 */
	private boolean isStrongKeySize(int keysize) {
		return keysize >= 2048;
	}
	
	/**
	 * Private value length used when a plain DHParameterSpec gives L of 0: a 1024-bit prime gets
	 * 168, a 2048-bit prime 264, and any other length one less than the prime, e.g. 3072 gives
	 * 3071.
	 */
	private int defaultSubprimeLength(int primeLength) {
		switch (primeLength) {
		case 1024:
			return 168;
		case 2048:
			return 264;
		default:
			return primeLength -1;
		}
	}
	
	@Override
	AlgorithmParams buildParams(int keysize, SecureRandom random) {

		// The FIPS check runs before the lookup, so in FIPS mode a small size throws
		// SecurityException even if a fixed set exists for it.
		if ((provider.isFipsMode()) && (!isStrongKeySize(keysize)))
			throw new SecurityException("Invalid key size strength for FIPS. Must be greater or equal to 2048.");

		
		// A non-null result is a ready parameter set for this size and skips generation below.
		DHParams params = DhParamSets.newParams(module.getKeyBuilder(), keysize);
		
		if (params != null)
			return params;
		

		AlgParamGenerator g1;
		try {
			// Parameters come from the module's "DSA" generator, seeded with the prime length and
			// the caller's random source, and the result is returned as the DH parameters.
			g1 = module.newAlgParamGenerator("DSA");

			AlgInputParams inparms = module.newAlgInputParams();
			inparms.set("primeLen", keysize);
			g1.initGen(inparms, random);
			return g1.generate();
		} catch (CryptoException e) {
			// Generation failures become the unchecked InvalidParameterException, with the
			// module's message appended after the fixed text.
			throw new InvalidParameterException(
					MessageUtils.newBuilder("Could not generate parameters for key generation.")
					.append(e.getMessage()).toString());
		}
	}

	@Override
	AlgorithmParams buildParams(AlgorithmParameterSpec params)
			throws InvalidAlgorithmParameterException {
		// DSA specs pass P, G and Q with no J value; the generation-spec subtype also brings its
		// seed and counter, while a plain DSA spec gets a null seed and counter 0.
		if (params instanceof DSAParameterSpec) {
			if (params instanceof DSADomainParameterGenerationSpec) {
				DSADomainParameterGenerationSpec dspec = (DSADomainParameterGenerationSpec) params;
				return module.getKeyBuilder().newDHParams(
					ByteUtil.toBytes(dspec.getP()),
					ByteUtil.toBytes(dspec.getG()),
					ByteUtil.toBytes(dspec.getQ()), 
					null, 
					dspec.getSeedBytes(), 
					dspec.getCounter());
			} else {
				DSAParameterSpec dspec = (DSAParameterSpec) params;
				return module.getKeyBuilder().newDHParams(
					ByteUtil.toBytes(dspec.getP()),
					ByteUtil.toBytes(dspec.getG()),
					ByteUtil.toBytes(dspec.getQ()),
					null,
					null,
					0);
			}
		} else if (params instanceof DHParameterSpec) {
			// X9.42 specs may leave J and the prime-generation counter unset; a missing J is
			// passed as null and a missing counter as 0.
			if (params instanceof X942DHParameterSpec) {
				X942DHParameterSpec x942 = (X942DHParameterSpec) params;
				return module.getKeyBuilder().newDHParams(
					ByteUtil.toBytes(x942.getP()),
					ByteUtil.toBytes(x942.getG()),
					ByteUtil.toBytes(x942.getQ()),
					x942.getJ() != null ? ByteUtil.toBytes(x942.getJ()) : null,
					x942.getSeed(),						
					x942.getPGenCounter() == null ? 0 : x942.getPGenCounter().intValue());
			} else {
				DHParameterSpec dhspec = (DHParameterSpec) params;
				// A plain DHParameterSpec has no subprime, so FIPS mode refuses it and names the
				// spec types that carry Q.
				if (provider.isFipsMode()) {
					throw new InvalidAlgorithmParameterException("DH Parameters without subprime Q are not FIPS 140 approved, specify using DSAParameterSpec or X942DHParameterSpec");
				}
				// Without Q, the fourth argument is the private value length: the spec's L when
				// set, otherwise the default for P's bit length, e.g. 264 for a 2048-bit P.
				return module.getKeyBuilder().newDHParams(
						ByteUtil.toBytes(dhspec.getP()),
						ByteUtil.toBytes(dhspec.getG()), null,
						dhspec.getL() == 0 ? defaultSubprimeLength(dhspec.getP().bitLength()) : dhspec.getL()
				);
			}
		} else {
			throw new InvalidAlgorithmParameterException(
					"Parameters not valid for key generation algorithm.");
		}

	}
	
	@Override
	void configure(int keysize, boolean p3) {
		// Sizes below 512 bits are refused whatever the FIPS flag; the boolean is not consulted.
		if (keysize < 512)
			throw new SecurityException("Key size too small");
	}
	
	@Override
	void configure(AlgorithmParameterSpec aps, boolean p3) throws InvalidAlgorithmParameterException {
		// The module is cast to reach its policy settings, and the spec and algorithm name go to
		// the policy's DH domain check, which may throw.
		AlgorithmPolicy ap  = ((ObservedCryptoModule) module).getSettings();
		
		AlgInputParams inparms = module.newAlgInputParams();
		inparms.set("domainParams", aps);
		inparms.set("keyAlg", getAlgorithm());
		
		ap.checkDhDomainParams(inparms);
	}
	
	@Override
	String algorithmName() {
		return "DH";
	}

	/**
	 * If the generator is not initialized, it initializes it with 2048 bits length and no explicit random source.
	 */
	@Override
	public KeyPair generateKeyPair() {
		// A call with no prior initialize falls back to 2048 bits and a null random source.
		if (!initialized)
			initialize(2048, null);
		return super.generateKeyPair();
	}
}
