package com.rsa.jsafe;

import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.CryptoModule;
import com.rsa.cryptoj.keys.CryptoModuleFactory;
import com.rsa.cryptoj.keys.Device;
import com.rsa.cryptoj.keys.FipsContextHolder;
import com.rsa.cryptoj.keys.SecurityContext;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Verifies DSA PQG and X9.42 DH domain parameters.
 */
@Deprecated
public final class JSAFE_VerifyPQG {

	/**
	 * <code>SHA1</code> digest algorithm.
	 */
	@Deprecated
	public static final String DIGEST_SHA1 = "SHA1";

	/**
	 * <code>SHA224</code> digest algorithm.
	 */
	@Deprecated
	public static final String DIGEST_SHA224 = "SHA224";

	/**
	 * <code>SHA256</code> digest algorithm.
	 */
	@Deprecated
	public static final String DIGEST_SHA256 = "SHA256";

	/**
	 * <code>SHA384</code> digest algorithm.
	 */
	@Deprecated
	public static final String DIGEST_SHA384 = "SHA384";

	/**
	 * <code>SHA512</code> digest algorithm.
	 */
	@Deprecated
	public static final String DIGEST_SHA512 = "SHA512";

	/**
	 * Verify PQG parameters using FIPS PUB 186-2 standard rules.
	 */
	@Deprecated
	public static final int VERSION_FIPS186_2 = 2;

	/**
	 * Verify PQG parameters using FIPS PUB 186-3 standard rules.
	 */
	@Deprecated
	public static final int VERSION_FIPS186_3 = 3;

	/**
	 * Only static helpers are offered, so no instances are created.
	 */
	private JSAFE_VerifyPQG() {
	}

	/**
	 * <code>PQG</code> value verification method using a cryptographic unit,
	 * with the SHA1 digest and FIPS PUB 186-2 rules.
	 *
	 * @param p Domain parameter P.
	 *
	 * @param q Domain parameter Q.
	 *
	 * @param j Unused.
	 *
	 * @param g Domain parameter G.
	 *
	 * @param seed Seed for generating Q and P.
	 *
	 * @param seedLen Unused.
	 *
	 * @param pCount The counter value from parameter generation.
	 *
	 * @return
	 *          Return true if successful and returns false if unable to verify
	 *          the parameters.
	 *
	 */
	public static boolean verifyPQGParams(byte[] p, byte[] q, int j, byte[] g,
			byte[] seed, byte[] seedLen, int pCount) {
		// Delegates with a null context, so the default context is used.
		return verifyPQGParams(p, q, j, g, seed, seedLen, pCount, null);
	}

	/**
	 * <code>FIPS140Context</code> aware <code>PQG</code> value verification
	 * method using a cryptographic unit, with the SHA1 digest and
	 * FIPS PUB 186-2 rules.
	 *
	 * @param p Domain parameter P.
	 *
	 * @param q Domain parameter Q.
	 *
	 * @param j Unused.
	 *
	 * @param g Domain parameter G.
	 *
	 * @param seed Seed for generating Q and P.
	 *
	 * @param seedLen Unused.
	 *
	 * @param pCount The counter value from parameter generation.
	 *
	 * @param m_context The <code>FIPS140Context</code> to be used.  If
	 *    <code>m_context</code> is <code>null</code>, then the default
	 *    is used.
	 *
	 * @return
	 *          Return true if successful and returns false if unable to verify
	 *          the parameters.
	 *
	 */
	public static boolean verifyPQGParams(byte[] p, byte[] q, int j, byte[] g,
			byte[] seed, byte[] seedLen, int pCount, FIPS140Context m_context) {
		boolean answer = false;
		try {
			// j and seedLen are ignored. Verification is fixed to SHA1 under FIPS 186-2, and a
			// parameter error becomes false.
			answer = verifyPQGParams(p, q, g, seed, pCount, DIGEST_SHA1,
					VERSION_FIPS186_2, null, m_context);
		} catch (com.rsa.crypto.InvalidAlgorithmParameterException e) {
			answer = false;
		}
		return answer;
	}

	/**
	 * <code>PQG</code> value verification method using a cryptographic unit.
	 *
	 * @param p Domain parameter P.
	 *
	 * @param q Domain parameter Q.
	 *
	 * @param g Domain parameter G.
	 *
	 * @param seed Seed for generating Q and P.
	 *
	 * @param pCount The counter value from parameter generation.
	 *
	 * @param digest name the digest algorithm used.
	 *
	 * @return
	 *          Return true if successful and returns false if unable to verify
	 *          the parameters.
	 */
	public static boolean verifyPQGParams(byte[] p, byte[] q, byte[] g,
			byte[] seed, int pCount, String digest) {
		return verifyPQGParams(p, q, g, seed, pCount, digest, null, null);
	}

	/**
	 * <code>PQG</code> value verification method using a cryptographic unit.
	 *
	 * @param p Domain parameter P.
	 *
	 * @param q Domain parameter Q.
	 *
	 * @param g Domain parameter G.
	 *
	 * @param seed Seed for generating Q and P.
	 *
	 * @param pCount The counter value from parameter generation.
	 *
	 * @param digest name the digest algorithm used.
	 *
	 * @param version the verification version. see {@link #VERSION_FIPS186_2 }
	 *
	 * @return
	 *          Return true if successful and returns false if unable to verify
	 *          the parameters.
	 */
	public static boolean verifyPQGParams(byte[] p, byte[] q, byte[] g,
			byte[] seed, int pCount, String digest, int version) {
		return verifyPQGParams(p, q, g, seed, pCount, digest, version, null, null);
	}

	/**
	 * <code>FIPS140Context</code> aware <code>PQG</code> value verification
	 * method using a cryptographic unit.
	 *
	 * @param p Domain parameter P.
	 *
	 * @param q Domain parameter Q.
	 *
	 * @param g Domain parameter G.
	 *
	 * @param seed Seed for generating Q and P.
	 *
	 * @param counter The counter value from parameter generation.
	 *
	 * @param digest name the digest algorithm used.
	 *
	 * @param version the verification version. see {@link #VERSION_FIPS186_2 }
	 *
	 * @param rng which {@link JSAFE_SecureRandom} will be used.
	 *
	 * @param m_context The <code>FIPS140Context</code> to be used.  If
	 *    <code>m_context</code> is <code>null</code>, then the default
	 *    is used.
	 *
	 * @return
	 *          Return true if successful and returns false if unable to verify
	 *          the parameters.
	 */
	public static boolean verifyPQGParams(byte[] p, byte[] q, byte[] g,
			byte[] seed, int counter, String digest, int version,
			JSAFE_SecureRandom rng, FIPS140Context m_context) {

		boolean result = false;
		// A null context falls back to the process-wide default.
		SecurityContext context = m_context == null ? FipsContextHolder
				.getContext() : m_context.getSecurityContext();

		// Verification always runs on the JAVA device, whatever context is given.
		CryptoModule module = CryptoModuleFactory.getModule(context, Device.JAVA);

		SecureRandom crng = null;
		if (rng != null) {
			crng = rng;
		} else {
			try {
				// With no caller random, a CTRDRBG is made on the same device. If that fails, null
				// is passed on and wrap turns it into null.
				crng = JSAFE_SecureRandom.getInstance("CTRDRBG",
						module.getDeviceType());
			} catch (NoSuchAlgorithmException e) {
				crng = null;
			}
		}

		final AlgParamGenerator dsaParamsObject = module
				.newAlgParamGenerator("DSA");

		// newDSAParams takes q, g, seed, p and counter in that order, not the p, q, g order of
		// this method.
		dsaParamsObject.initVerify(module.getKeyBuilder()
				.newDSAParams(q, g, seed, p, counter, digest),
				SecureRandomAdapter.wrap(crng));

		result = dsaParamsObject.verify();

		return result;
	}

	/**
	 * <code>PQG</code> value verification method using a cryptographic unit.
	 * SHA1 digests are verified with FIPS PUB 186-2 rules, other digests with
	 * FIPS PUB 186-3 rules.
	 *
	 * @param p Domain parameter P.
	 *
	 * @param q Domain parameter Q.
	 *
	 * @param g Domain parameter G.
	 *
	 * @param seed Seed for generating Q and P.
	 *
	 * @param counter The counter value from parameter generation.
	 *
	 * @param digest name the digest algorithm used.
	 *
	 * @param rng which {@link JSAFE_SecureRandom} will be used.
	 *
	 * @param m_context The <code>FIPS140Context</code> to be used.  If
	 *    <code>m_context</code> is <code>null</code>, then the default
	 *    is used.
	 *
	 * @return
	 *          Return true if successful and returns false if unable to verify
	 *          the parameters.
	 */
	public static boolean verifyPQGParams(byte[] p, byte[] q, byte[] g,
			byte[] seed, int counter, String digest, JSAFE_SecureRandom rng,
			FIPS140Context m_context) {
		// The rule set is derived from the digest name. For example, "SHA1" selects 186-2, while
		// "SHA256" or any other name selects 186-3.
		int version = DIGEST_SHA1.equals(digest) ? VERSION_FIPS186_2
				: VERSION_FIPS186_3;
		return verifyPQGParams(p, q, g, seed, counter, digest, version, rng,
				m_context);
	}

	/**
	 * <code>X9.42 DH</code> value verification method using a cryptographic
	 * unit.
	 *
	 * @param p DH Parameter P.
	 *
	 * @param q DH Parameter Q.
	 *
	 * @param g DH Parameter G.
	 *
	 * @param seed Seed to use when generating DH key parameters.
	 *
	 * @param counter The counter value from parameter generation.
	 *
	 * @return
	 *          Return true if successful and returns false if unable to verify
	 *          the parameters.
	 *
	 */
	public static boolean verifyX942DHParams(byte[] p, byte[] q, byte[] g,
			byte[] seed, int counter) {
		// Uses the default context and a default random source.
		return verifyX942DHParams(p, q, g, seed, counter, null, null);
	}

	/**
	 * <code>FIPS140Context</code> aware <code>X9.42 DH</code> value verification
	 * method using a cryptographic unit.
	 *
	 * @param p DH Parameter P.
	 *
	 * @param q DH Parameter Q.
	 *
	 * @param g DH Parameter G.
	 *
	 * @param seed Seed to use when generating DH key parameters.
	 *
	 * @param counter The counter value from parameter generation.
	 *
	 * @param rng which {@link JSAFE_SecureRandom} will be used.
	 *
	 * @param m_context The <code>FIPS140Context</code> to be used.  If
	 *    <code>m_context</code> is <code>null</code>, then the default
	 *    is used.
	 *
	 * @return
	 *          Return true if successful and returns false if unable to verify
	 *          the parameters.
	 *
	 */
	public static boolean verifyX942DHParams(byte[] p, byte[] q, byte[] g,
			byte[] seed, int counter, JSAFE_SecureRandom rng,
			FIPS140Context m_context) {

		boolean result = false;
		SecurityContext context = m_context == null ? FipsContextHolder
				.getContext() : m_context.getSecurityContext();
		CryptoModule module = CryptoModuleFactory.getModule(context,
				Device.JAVA);

		SecureRandom crng = null;
		if (rng != null) {
			crng = rng;

		} else {
			try {
				// The fallback random here is HMACDRBG256, unlike the CTRDRBG used for PQG checks.
				crng = JSAFE_SecureRandom.getInstance("HMACDRBG256",
						module.getDeviceType());
			} catch (NoSuchAlgorithmException e) {
				crng = null;
			}
		}

		// X9.42 DH parameters are checked with the DSA parameter verifier, with the digest fixed
		// to SHA1.
		final AlgParamGenerator dsaParamsObject = module
				.newAlgParamGenerator("DSA");

		dsaParamsObject.initVerify(module.getKeyBuilder()
				.newDSAParams(q, g, seed, p, counter, DIGEST_SHA1),
				SecureRandomAdapter.wrap(crng));

		result = dsaParamsObject.verify();
		return result;
	}
}
