/*
 * Adapts RC5 to the JCE cipher interface, turning parameter specs into library AlgInputParams with
 * an IV, version, round count and word size. The base class calls createParams during init; it
 * uses an IvParameterSpec or RC5ParameterSpec, or a random IV when encrypting without a spec,
 * falling back to fixed defaults for the values a spec omits. engineGetParameters rebuilds an
 * RC5ParameterSpec from the values stored on the active cipher, and engineInit with
 * AlgorithmParameters converts them to a spec and delegates.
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
import javax.crypto.spec.RC5ParameterSpec;

public final class Rc5Cipher extends BlockCipherBase
{

	private static final int BLOCK_SIZE = 8;


	/**
	 * Constructor.
	 *
	 * @param context The security context to use for cryptographic operations.
	 * @param modules The modules to use.
	 */
	public Rc5Cipher(SecurityContext context, List modules) {
		super("RC5", context, modules, null);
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
		// Defaults of version 16, 12 rounds and 32-bit words apply when the spec is missing or is
		// only an IvParameterSpec.
		int version = 16;
		int rounds = 12;
		int wordSize = 32;

		// Without a spec only encryption can proceed, using an IV from generateIv.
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

		} else if (algorithmSpec instanceof RC5ParameterSpec) {

			// RC5 parameters explicitly specified
			RC5ParameterSpec spec = (RC5ParameterSpec) algorithmSpec;
			iv = spec.getIV();
			// An RC5ParameterSpec replaces all three defaults and the IV.
			version = spec.getVersion();
			rounds = spec.getRounds();
			wordSize = spec.getWordSize();

		} else {
			throw new InvalidAlgorithmParameterException(
					"Unsupported parameter spec: "
							+ algorithmSpec.getClass().getName());
		}

		// Build algorithm parameters
		AlgInputParams params = ModuleSelector.firstParams(
				context, providers);
		// The IV is only set when one is present, e.g. when the RC5ParameterSpec carried none it
		// is left out.
		if (iv != null) {
			params.set("iv", iv);
		}
		// Version, rounds and word size are set together, and are skipped only when the version is
		// -1.
		if (version != -1) {
			params.set("version", version);
			params.set("rounds", rounds);
			params.set("wordSize", wordSize);
		}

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
				AlgInputParams params = (AlgInputParams)
						cipher.getAlgorithmParams();
				// Reads back the three values createParams stored under these keys.
				int version = (Integer)
						params.get("version");
				int rounds = (Integer)
						params.get("rounds");
				int wordSize = (Integer)
						params.get("wordSize");
				ap.init(new RC5ParameterSpec(version, rounds, wordSize, iv));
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
				// Null params give a null spec, which createParams accepts only in encrypt mode;
				// an "RC5" or "IV" parameter object is matched case-insensitively.
				if (params == null) {
					algorithmSpec = null;
				} else if (params.getAlgorithm().equalsIgnoreCase(algorithm)) {
					algorithmSpec =
							params.getParameterSpec(RC5ParameterSpec.class);
				} else if (params.getAlgorithm().equalsIgnoreCase("IV")) {
					algorithmSpec =
							params.getParameterSpec(IvParameterSpec.class);
				} else {
					throw new InvalidAlgorithmParameterException(
							"Unsupported Algorithm Parameters "
					+ params.getAlgorithm() + ", RC5 or IV expected.");
				}
			}
			catch (InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException(
						"Invalid Algorithm Parameters.");
			}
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
