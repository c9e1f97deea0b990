package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.SecureRandom;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;

import javax.crypto.spec.PBEParameterSpec;

/**
 * Base class for {@link javax.crypto.Cipher} implementations of
 * PKCS12-style password-based encryption algorithms.
 */

abstract public class PbeCipher2 extends CipherBase {

	/**
	 * @param algorithmName The name of the algorithm to use.
	 * @param context       The security context to use for cryptographic operations.
	 * @param modules       The modules to use.
	 */
	public PbeCipher2(String algorithmName,
						 SecurityContext context,
						 List modules) {
		super(algorithmName, context, modules);
	}

	/**
	 * Parameters come from the shared converter keyed on the current opmode, so the key argument
	 * is not consulted here.
	 */
	@Override
	AlgInputParams createParams(Key key, AlgorithmParameterSpec algorithmSpec,
								SecureRandom random) throws InvalidAlgorithmParameterException {
		// Build algorithm parameters
		return ParamsConverter.createAlgParams(
				opmode, algorithmSpec, context, providers, random);
	}

	/**
	 * Rejects null and any key whose algorithm name lacks "PBE", for example a raw "RC4" key.
	 */
	@Override
	void checkKey(Key key) throws InvalidKeyException {
		// Only PBE keys are accepted
		if (key == null || key.getAlgorithm().indexOf("PBE") < 0) {
			throw new InvalidKeyException("Invalid key.");
		}
	}

	@Override
	public AlgorithmParameters engineGetParameters() {
		// Return the algorithm parameters of this cipher
		return ParamsConverter.toPbeAlgParams(context, cipher, providers);
	}

	/**
	 * Unwraps the parameters to a PBEParameterSpec and hands them to the spec-based init. Null
	 * parameters are refused outright instead of falling back to defaults.
	 */
	@Override
	public void engineInit(int opmode, Key key, AlgorithmParameters params,
						   java.security.SecureRandom random)
			throws InvalidAlgorithmParameterException, InvalidKeyException {
		if (params == null) {
			throw new InvalidAlgorithmParameterException(
					"AlgorithmParameters was null.");
		}
		AlgorithmParameterSpec algorithmSpec = null;
		try
		{
			// Parameters of another kind raise InvalidParameterSpecException, which is reported as
			// an invalid-parameters failure.
			algorithmSpec = params.getParameterSpec(PBEParameterSpec.class);
		}
		catch (InvalidParameterSpecException e)
		{
			throw new InvalidAlgorithmParameterException(
					"Invalid Algorithm Parameters.");
		}
		engineInit(opmode, key, algorithmSpec, random);
	}

}
