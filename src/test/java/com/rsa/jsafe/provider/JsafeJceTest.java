/*
 * Tests AES in four modes, HMAC-SHA256, PBKDF2, the two CTRDRBG generators and several failure
 * cases of JsafeJCE, comparing output with SunJCE wherever SunJCE has the same service. Inputs are
 * the fixed KEY and IV plus repeatable bytes from data(n). The provider is installed once before
 * the tests run.
 */
package com.rsa.jsafe.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

import com.rsa.fips.ProviderLocator;

/** The services the SDK asks of "JsafeJCE", installed as FipsCryptoProvider installs it. */
public class JsafeJceTest {

	private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] IV = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);

	@BeforeClass
	public static void install() {
		// A provider object is created even when JsafeJCE is already registered; in that case it
		// is simply not added.
		Provider jsafeJce = ProviderLocator.createProvider();
		if (Security.getProvider("JsafeJCE") == null) {
			Security.addProvider(jsafeJce);
		}
	}

	/**
	 * Byte i is i * 31 + 7 cut to 8 bits: i = 0 gives 7, and i = 9 gives 286, stored as 30.
	 */
	private static byte[] data(int n) {
		byte[] d = new byte[n];
		for (int i = 0; i < n; i++) {
			d[i] = (byte) (i * 31 + 7);
		}
		return d;
	}

	@Test
	public void aesCiphersMatchTheJdk() throws Exception {
		for (String t : new String[] {"AES/ECB/NoPadding", "AES/CBC/NoPadding", "AES/CBC/PKCS5Padding", "AES/CTR/NoPadding"}) {
			// ECB and CBC without padding need whole 16-byte blocks, so they get 48 bytes.
			// PKCS5Padding and CTR get 45, which exercises padding (45 pads to 48) and a partial
			// final CTR block.
			byte[] in = data(t.endsWith("PKCS5Padding") || t.contains("CTR") ? 45 : 48);
			SecretKeySpec key = new SecretKeySpec(KEY, "AES");
			// ECB takes no IV, so init receives null parameters for it.
			IvParameterSpec iv = t.contains("ECB") ? null : new IvParameterSpec(IV);
			Cipher jdk = Cipher.getInstance(t, "SunJCE");
			jdk.init(Cipher.ENCRYPT_MODE, key, iv);
			Cipher enc = Cipher.getInstance(t, "JsafeJCE");
			// Separate encrypt and decrypt objects keep enc's state untouched for the repeated
			// doFinal at the end.
			Cipher dec = Cipher.getInstance(t, "JsafeJCE");
			enc.init(Cipher.ENCRYPT_MODE, key, iv);
			dec.init(Cipher.DECRYPT_MODE, key, iv);
			byte[] out = enc.doFinal(in);
			assertArrayEquals(t, jdk.doFinal(in), out);
			assertArrayEquals(t, in, dec.doFinal(out));
			// AesBlockCipher inits once and calls doFinal for each message: the cipher resets to its IV.
			assertArrayEquals(t, out, enc.doFinal(in));
		}
	}

	@Test
	public void hmacAndPbkdf2MatchTheJdk() throws Exception {
		byte[] in = data(100);
		Mac mac = Mac.getInstance("HmacSHA256", "JsafeJCE");
		mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
		// HMAC input is fed as 40 plus 60 bytes, while SunJCE takes all 100 at once.
		mac.update(in, 0, 40);
		mac.update(in, 40, 60);
		Mac jdk = Mac.getInstance("HmacSHA256", "SunJCE");
		jdk.init(new SecretKeySpec(KEY, "HmacSHA256"));
		assertArrayEquals(jdk.doFinal(in), mac.doFinal());
		// 32 bytes is the SHA-256 output size.
		assertEquals(32, mac.getMacLength());

		// PbkdfKeySource's call: the SDK's name, an 8-byte zero salt, 10000 iterations, 128 bits.
		PBEKeySpec spec = new PBEKeySpec("device-id".toCharArray(), new byte[8], 10000, 128);
		// JsafeJCE is asked for "PBKDF2WithSHA256" and SunJCE for "PBKDF2WithHmacSHA256" with the
		// same spec; 128 bits gives 16 key bytes.
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithSHA256", "JsafeJCE").generateSecret(spec).getEncoded();
		assertArrayEquals(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256", "SunJCE").generateSecret(spec).getEncoded(), key);
	}

	@Test
	public void ctrDrbgsProduceIndependentBytes() throws Exception {
		for (String name : new String[] {"CTRDRBG", "CTRDRBG128"}) {
			// FipsCryptoProvider.setSeed: seed, fill, then wipe the generator.
			SecureRandom a = SecureRandom.getInstance(name, "JsafeJCE");
			SecureRandom b = SecureRandom.getInstance(name, "JsafeJCE");
			// Only a is seeded, from 20 bytes of the default SecureRandom; b gets no explicit
			// seed.
			a.setSeed(new SecureRandom().generateSeed(20));
			byte[] x = new byte[32];
			byte[] y = new byte[32];
			byte[] z = new byte[32];
			a.nextBytes(x);
			a.nextBytes(y);
			b.nextBytes(z);
			// The three checks: x is not all zero, two calls on one instance differ, and two
			// instances differ.
			assertFalse(name, Arrays.equals(x, new byte[32]));
			assertFalse(name, Arrays.equals(x, y));
			assertFalse(name, Arrays.equals(x, z));
			SensitiveData.clear(a);
		}
	}

	@Test
	public void wrongKeysAndUnknownNamesFailAsTheCallersExpect() throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "JsafeJCE");
		// AesCipher and TokenSigner catch GeneralSecurityException on init and doFinal.
		assertThrows(InvalidKeyException.class,
				() -> cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(KEY, 15), "AES"), new IvParameterSpec(IV)));
		// An 8-byte IV is shorter than AES's 16-byte block, so it is rejected as a parameter
		// rather than as a key.
		assertThrows(InvalidAlgorithmParameterException.class,
				() -> cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(new byte[8])));
		Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding", "JsafeJCE");
		ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		// 20 bytes is not a multiple of 16, and with NoPadding doFinal must refuse it.
		assertThrows(IllegalBlockSizeException.class, () -> ecb.doFinal(data(20)));
		// AesCipher, HmacSha256 and FipsCryptoProvider catch NoSuchAlgorithmException on getInstance.
		assertThrows(NoSuchAlgorithmException.class, () -> Cipher.getInstance("AES/XYZ/NoPadding", "JsafeJCE"));
		// A known mode with an unknown padding gives NoSuchPaddingException, not
		// NoSuchAlgorithmException.
		assertThrows(NoSuchPaddingException.class, () -> Cipher.getInstance("AES/CBC/XYZPadding", "JsafeJCE"));
		assertThrows(NoSuchAlgorithmException.class, () -> Mac.getInstance("HmacSHA0", "JsafeJCE"));
		assertThrows(NoSuchAlgorithmException.class, () -> SecretKeyFactory.getInstance("PBKDF2WithSHA0", "JsafeJCE"));
		assertThrows(NoSuchAlgorithmException.class, () -> SecureRandom.getInstance("CTRDRBG0", "JsafeJCE"));
	}
}
