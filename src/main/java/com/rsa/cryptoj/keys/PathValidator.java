package com.rsa.cryptoj.keys;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.List;

/**
 * Base class for certificate path validators.
 */
abstract class PathValidator
{
	static final String NAME_CHAINING_FAILED = "Name chaining failed";
	static final String	SUITE_B_FAILED = "SuiteB compliance checks failed.";
	static final String	INHERITED_PARAMS_FAILED = "Error constructing public key with inherited parameters";

	/**
	 * Working state written by the subclass during validate.
	 */
	int				certCount;
	Date			validationDate;
	String			failureReason;

	final SecurityContext context;
	final List providers;

	/**
	 * Construct a path validator with a context and list of allowed providers
	 * @param context the SecurityContext for this validator
	 * @param providers the providers this validator should use
	 */
	PathValidator (SecurityContext context, List providers)
	{
		this.context = context;
		this.providers = providers;
	}

	/**
	 * Returns a public key built from the data in the input key, and applies the underlying parameters from the
	 * reference key.
	 */
	protected final PublicKey applyDsaParameters (PublicKey inputKey, PublicKey refKey)
	throws NoSuchAlgorithmException, InvalidKeySpecException
	{
		// must reset key to only have Y value.
		if (refKey instanceof DSAPublicKey && inputKey instanceof DSAPublicKey)
		{
			// get the parameters out of both keys and check to see what's in the current cert.
			DSAParameterSpec currentCertsParams = null;
			// A missing parameter set can surface as ArrayIndexOutOfBoundsException from
			// getParams, so that is treated the same as null.
			try
			{
				currentCertsParams = (DSAParameterSpec)((DSAPublicKey) inputKey).getParams ();
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				// if we got this exception, then there's no parameters in the cert, so we'll try to set some
				// from the working key.
			}

			// no parameters, so provide some from the working key
			if (currentCertsParams == null)
			{
				// Only Y is taken from the input key. P, Q and G come from the reference key,
				// which must carry parameters itself.
				DSAParameterSpec prevDsaParams = (DSAParameterSpec)((DSAPublicKey) refKey).getParams ();
				// set the new parameters
				return ServiceFactory.createKeyFactory ("DSA", this.context, this.providers, null)
						.engineGeneratePublic (new DSAPublicKeySpec (((DSAPublicKey) inputKey).getY (),
						prevDsaParams.getP (),
						prevDsaParams.getQ (),
						prevDsaParams.getG ()));
			}
		}
		// Non-DSA keys, mixed key types, and DSA keys with their own parameters come back
		// unchanged.
		return inputKey;
	}

	/**
	 * Builds an EC public key from an uncompressed point, using the curve parameters of the working key.
	 */
	protected final PublicKey decodeEcPublicKey (byte[] decodedBytes, PublicKey workingPublicKey)
	throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException
	{
		// Only an EC working key can supply curve parameters. Any other type fails with
		// InvalidKeyException, which the caller treats as a failed inheritance.
		if (workingPublicKey instanceof ECPublicKey)
		{
			// Any encoding other than uncompressed throws an unchecked SecurityException, which a
			// catch of GeneralSecurityException does not cover.
			EcPointCoordinates coords = new EcPointCoordinates (this, decodedBytes);
			ECPublicKeySpec keySpec = new ECPublicKeySpec (new ECPoint (coords.getX (), coords.getY ()),
					((ECPublicKey) workingPublicKey).getParams ());
			return ServiceFactory.createKeyFactory ("EC", this.context, this.providers, null)
					.engineGeneratePublic (keySpec);
		}
		throw new InvalidKeyException ("Unknown public key.");
	}

	/**
	 * Provides an assurance the path can be validated
	 * @param certPath the cert path
	 * @param params the validator params
	 * @return the validation result
	 * @throws InvalidAlgorithmParameterException on invalid alg params
	 * @throws CertPathValidatorException on invalid cert path
	 */
	protected abstract CertPathValidatorResult validate (CertPath certPath, CertPathParameters params)
			throws InvalidAlgorithmParameterException, CertPathValidatorException;
}
