/*
 * Adapts RC2 to the JCE cipher interface, turning parameter specs into library AlgInputParams
 * holding an IV and an effective key size. The base class calls createParams during init; it takes
 * the IV and key bits from an IvParameterSpec or RC2ParameterSpec, or makes a random IV when
 * encrypting without a spec. engineGetParameters reads those values back from the active cipher,
 * and engineInit with AlgorithmParameters converts them to a spec and delegates to the spec-based
 * init.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.jsafe.provider.ProviderFactory;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

public final class Rc2Cipher extends BlockCipherBase
{

	private static final int BLOCK_SIZE = 8;

	/**
	 * Constructor.
	 *
	 * @param context The security context to use for cryptographic operations.
	 * @param modules The modules to use.
	 */
	public Rc2Cipher(SecurityContext context, List modules) {
		super("RC2", context, modules, null);
	}

	@Override
	AlgInputParams createParams(Key key, AlgorithmParameterSpec algorithmSpec,
								com.rsa.crypto.SecureRandom random)
			throws InvalidAlgorithmParameterException {

		// Check if the cipher is in ECB mode
		if (feedbackMode.equals("ECB")) {
			// ECB uses no IV, so no parameters are built.
			return null;
		}

		byte[] iv = null;
		// Default effective key size, kept when the spec gives only an IV or none at all.
		int effectiveKeyBits = 128;

		// Without a spec only encryption can proceed, because the IV is then freshly generated by
		// generateIv.
		if (algorithmSpec == null) {

			// No algorithm parameters: error unless encrypting
			if (opmode != Cipher.ENCRYPT_MODE) {
				throw new InvalidAlgorithmParameterException(
						"Invalid Algorithm Parameters.");
			}

			// Generate random IV
			iv = generateIv(random);


		} else if (algorithmSpec instanceof IvParameterSpec) {

			// IV explicitly specified
			iv = ((IvParameterSpec) algorithmSpec).getIV();

		} else if (algorithmSpec instanceof RC2ParameterSpec) {

			// RC2 parameters explicitly specified
			RC2ParameterSpec spec = (RC2ParameterSpec) algorithmSpec;
			iv = spec.getIV();
			// An RC2ParameterSpec overrides both the IV and the effective key bits.
			effectiveKeyBits = spec.getEffectiveKeyBits();

		} else {
			throw new InvalidAlgorithmParameterException(
					"Unsupported parameter spec: "
							+ algorithmSpec.getClass().getName());
		}

		// Build algorithm parameters
		AlgInputParams params = ModuleSelector.firstParams(context,
				providers);
		// Both values are always set here, so engineGetParameters can read effectiveKeyBits back.
		params.set("iv", iv);
		params.set("effectiveKeyBits", effectiveKeyBits);

		return params;
	}

	@Override
	protected int getBlockSize() {
		return BLOCK_SIZE;
	}


	@Override
	public AlgorithmParameters engineGetParameters() {
		try {
			byte[] iv = engineGetIV();
			// With no IV the method returns null rather than parameters.
			if (iv != null) {
				Provider provider =
						ProviderFactory.getProvider(context, providers);
				AlgorithmParameters ap = AlgorithmParameters.getInstance(
						algorithm, provider);
				// Reads back the value createParams stored under "effectiveKeyBits".
				int effectiveKeyBits = (Integer)
						((AlgInputParams) cipher.getAlgorithmParams()).get(
								"effectiveKeyBits");
				ap.init(new RC2ParameterSpec(effectiveKeyBits, iv));
				return ap;
			}
		}
		catch (NoSuchAlgorithmException nsa) {
			// Falls through to return null
		}
		catch (InvalidParameterSpecException ipa) {
			// Falls through to return null
		}
		// Also reached when the provider lookup or parameter init fails.
		return null;
	}

	@Override
	public void engineInit(int opmode, Key key, AlgorithmParameters params,
						   java.security.SecureRandom random) {

		try  {
			AlgorithmParameterSpec algorithmSpec = null;
			try  {
				if (params != null) {
					Class specClass;
					// An "RC2" parameter object yields an RC2ParameterSpec and an "IV" one an
					// IvParameterSpec, both matched case-insensitively; null params leave the spec
					// null.
					if (params.getAlgorithm().equalsIgnoreCase(algorithm)) {
						specClass = RC2ParameterSpec.class;
					} else if (params.getAlgorithm().equalsIgnoreCase("IV")) {
						specClass = IvParameterSpec.class;
					} else {
						throw new InvalidAlgorithmParameterException(
								"Unsupported Algorithm Parameters "
										+ params.getAlgorithm()
										+ ", RC2 or IV expected.");
					}
					algorithmSpec = params.getParameterSpec(specClass);
				}
			}
			catch (InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException(
						"Invalid Algorithm Parameters.");
			}
			// A null spec reaches createParams, where it is accepted only in encrypt mode.
			engineInit(opmode, key, algorithmSpec, random);
		} catch (Throwable thrown) {
			// Checked exceptions such as InvalidAlgorithmParameterException propagate unchanged
			// even though this override declares none.
			throw sneakyThrow(thrown);
		}
	}

	// Rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
