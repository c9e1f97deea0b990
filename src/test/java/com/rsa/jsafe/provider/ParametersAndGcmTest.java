/*
 * Checks the provider's algorithm parameters and AEAD ciphers against reference implementations.
 * OAEP and GCM parameters must encode to the same DER as SunJCE's and decode back, and generated
 * Diffie-Hellman parameters must have a prime of the requested size. AES-GCM must produce SunJCE's
 * ciphertext and tag even when fed in two pieces, and must reject a changed byte; AES-CCM must
 * match BouncyCastle. encode uses whichever provider it is given, while decode always parses with
 * the provider under test, so each round trip reads SunJCE's bytes with it.
 */
package com.rsa.jsafe.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.Security;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

import com.rsa.fips.ProviderLocator;

/** Algorithm parameters and the AES-GCM cipher of "JsafeJCE" against the JDK's. */
public class ParametersAndGcmTest {

	/**
	 * Twelve ASCII bytes, used as the OAEP label, the GCM IV and the CCM nonce.
	 */
	private static final byte[] NONCE = "twelve bytes".getBytes(StandardCharsets.US_ASCII);

	@BeforeClass
	public static void install() {
		if (Security.getProvider("JsafeJCE") == null) {
			Security.addProvider(ProviderLocator.createProvider());
		}
	}

	@Test
	public void oaepAndGcmParametersEncodeAsTheJdk() throws Exception {
		// SHA-256 with MGF1-SHA-256 and an explicit label instead of the SHA-1 defaults, so the
		// encoding has to carry every field.
		OAEPParameterSpec oaep = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, new PSource.PSpecified(NONCE));
		byte[] der = encode("OAEP", oaep, "SunJCE");
		assertArrayEquals(der, encode("OAEP", oaep, "JsafeJCE"));
		OAEPParameterSpec back = decode("OAEP", der).getParameterSpec(OAEPParameterSpec.class);
		assertEquals("SHA-256", back.getDigestAlgorithm());
		assertEquals("SHA-256", ((MGF1ParameterSpec) back.getMGFParameters()).getDigestAlgorithm());

		// A 96-bit tag length with the 12-byte IV; the decoded spec must give both back.
		GCMParameterSpec gcm = new GCMParameterSpec(96, NONCE);
		der = encode("GCM", gcm, "SunJCE");
		assertArrayEquals(der, encode("GCM", gcm, "JsafeJCE"));
		GCMParameterSpec gcmBack = decode("GCM", der).getParameterSpec(GCMParameterSpec.class);
		assertEquals(96, gcmBack.getTLen());
		assertArrayEquals(NONCE, gcmBack.getIV());
	}

	@Test
	public void generatedDhParametersAreADhGroup() throws Exception {
		AlgorithmParameterGenerator generator = AlgorithmParameterGenerator.getInstance("DiffieHellman", "JsafeJCE");
		// Only the prime's size is checked: init(1024) must yield a p of exactly 1024 bits.
		generator.init(1024);
		assertEquals(1024, generator.generateParameters().getParameterSpec(DHParameterSpec.class).getP().bitLength());
	}

	@Test
	public void gcmCipherMatchesTheJdk() throws Exception {
		SecretKeySpec key = new SecretKeySpec("0123456789abcdef".getBytes(StandardCharsets.US_ASCII), "AES");
		GCMParameterSpec spec = new GCMParameterSpec(128, NONCE);
		byte[] aad = "header".getBytes(StandardCharsets.US_ASCII);
		// 45 bytes, so the sealed output is 45 bytes of ciphertext plus a 16-byte tag for the
		// 128-bit tag length.
		byte[] in = "forty-five bytes of plain text to be sealed..".getBytes(StandardCharsets.US_ASCII);
		Cipher jdk = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
		jdk.init(Cipher.ENCRYPT_MODE, key, spec);
		jdk.updateAAD(aad);
		byte[] sealed = jdk.doFinal(in);

		Cipher enc = Cipher.getInstance("AES/GCM/NoPadding", "JsafeJCE");
		enc.init(Cipher.ENCRYPT_MODE, key, spec);
		enc.updateAAD(aad);
		// Splitting at 20 leaves 4 bytes past the first 16-byte block, so the provider has to
		// carry a partial block from update into doFinal; the 20 and 25 bytes together still make
		// the full 45.
		byte[] head = enc.update(in, 0, 20);
		byte[] tail = enc.doFinal(in, 20, in.length - 20);
		// Whatever each call returned, head followed by tail must equal SunJCE's one-shot output,
		// ciphertext and tag together.
		byte[] out = Arrays.copyOf(head, head.length + tail.length);
		System.arraycopy(tail, 0, out, head.length, tail.length);
		assertArrayEquals(sealed, out);
		Cipher dec = Cipher.getInstance("AES/GCM/NoPadding", "JsafeJCE");
		dec.init(Cipher.DECRYPT_MODE, key, spec);
		dec.updateAAD(aad);
		assertArrayEquals(in, dec.doFinal(sealed));
		// Flips the low bit of byte 3, inside the ciphertext, which must make the tag check fail.
		sealed[3] ^= 1;
		// Re-initialising starts a new decryption, so the AAD has to be given again; the only
		// difference left is the changed byte.
		dec.init(Cipher.DECRYPT_MODE, key, spec);
		dec.updateAAD(aad);
		assertThrows(AEADBadTagException.class, () -> dec.doFinal(sealed));
	}

	@Test
	public void ccmCipherMatchesBouncyCastle() throws Exception {
		SecretKeySpec key = new SecretKeySpec("0123456789abcdef".getBytes(StandardCharsets.US_ASCII), "AES");
		byte[] in = "plain text to be sealed".getBytes(StandardCharsets.US_ASCII);
		Cipher bc = Cipher.getInstance("AES/CCM/NoPadding", new org.bouncycastle.jce.provider.BouncyCastleProvider());
		// BouncyCastle's CCM is initialised here with a GCMParameterSpec carrying a 128-bit tag
		// length and the same nonce.
		bc.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, NONCE));
		Cipher enc = Cipher.getInstance("AES/CCM/NoPadding", "JsafeJCE");
		// The provider takes its own CCMParameterSpec from this package, given the same nonce and
		// the input's length ahead of the data.
		enc.init(Cipher.ENCRYPT_MODE, key, new CCMParameterSpec(16, 0, in.length, NONCE));
		// Neither side gets AAD, so the one-shot outputs must match byte for byte.
		assertArrayEquals(bc.doFinal(in), enc.doFinal(in));
	}

	/**
	 * Initialises parameters of the named algorithm from a spec with the given provider and
	 * returns their default DER encoding.
	 */
	private static byte[] encode(String alg, java.security.spec.AlgorithmParameterSpec spec, String provider) throws Exception {
		AlgorithmParameters params = AlgorithmParameters.getInstance(alg, provider);
		params.init(spec);
		return params.getEncoded();
	}

	/**
	 * Always parses with the provider under test, whichever provider made the bytes.
	 */
	private static AlgorithmParameters decode(String alg, byte[] der) throws Exception {
		AlgorithmParameters params = AlgorithmParameters.getInstance(alg, "JsafeJCE");
		params.init(der);
		return params;
	}
}
