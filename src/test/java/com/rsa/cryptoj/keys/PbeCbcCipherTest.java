/*
 * Compares JsafeJCE's PBKDF2WithHmacSHA512 key factory and its PBEWithHmacSHA256AndAES_128 cipher
 * with the default providers' versions, using the same password, salt and iteration count. The
 * key-factory test also checks the spec read back from a derived key, a password-only spec, and
 * raw keys. The cipher test encrypts with JsafeJCE, decrypts with the default provider and with
 * JsafeJCE, and expects decryption without an IV to be refused.
 */
package com.rsa.cryptoj.keys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

import com.rsa.fips.ProviderLocator;

/** Password-based keys and encryption of the "JsafeJCE" provider against the JDK's. */
public class PbeCbcCipherTest {

	private static final char[] PASSWORD = "correct horse".toCharArray();
	private static final byte[] SALT = "saltsalt".getBytes(StandardCharsets.US_ASCII);
	/**
	 * 16 bytes, one AES block. The first test also reuses it as a raw 16-byte key.
	 */
	private static final byte[] IV = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] DATA = "token seed to protect with a password".getBytes(StandardCharsets.US_ASCII);

	@BeforeClass
	public static void install() {
		if (Security.getProvider("JsafeJCE") == null) {
			Security.addProvider(ProviderLocator.createProvider());
		}
	}

	@Test
	public void pbkdf2KeysFollowTheSpecRules() throws Exception {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512", "JsafeJCE");
		// 2000 iterations and 192 bits give a 24-byte key. The identical spec goes to the default
		// provider, so the two encodings must match byte for byte.
		PBEKeySpec spec = new PBEKeySpec(PASSWORD, SALT, 2000, 192);
		SecretKey key = factory.generateSecret(spec);
		assertArrayEquals(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(spec).getEncoded(), key.getEncoded());
		// The key gives back the spec it was derived from.
		PBEKeySpec back = (PBEKeySpec) factory.getKeySpec(key, PBEKeySpec.class);
		assertArrayEquals(PASSWORD, back.getPassword());
		assertArrayEquals(SALT, back.getSalt());
		assertEquals(2000, back.getIterationCount());
		assertEquals(192, back.getKeyLength());
		// A password alone has no key length; a raw key is taken as it is.
		assertThrows(InvalidKeySpecException.class, () -> factory.generateSecret(new PBEKeySpec(PASSWORD)));
		assertArrayEquals(IV, factory.generateSecret(new SecretKeySpec(IV, "PBKDF2")).getEncoded());
		// The same bytes labelled "AES" are refused by translateKey, so the key's algorithm name,
		// not its bytes, decides.
		assertThrows(InvalidKeyException.class, () -> factory.translateKey(new SecretKeySpec(IV, "AES")));
	}

	@Test
	public void pbeEncryptsWhatTheJdkDecrypts() throws Exception {
		String alg = "PBEWithHmacSHA256AndAES_128";
		// Salt and count go into JsafeJCE's key spec, so its key carries them and init only needs
		// the IV.
		SecretKey key = SecretKeyFactory.getInstance(alg, "JsafeJCE").generateSecret(new PBEKeySpec(PASSWORD, SALT, 1000));
		Cipher cipher = Cipher.getInstance(alg, "JsafeJCE");
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(IV));
		byte[] encrypted = cipher.doFinal(DATA);

		// The default provider's key holds only the password and takes the salt, count and IV
		// through the PBEParameterSpec passed to init.
		SecretKey jdkKey = SecretKeyFactory.getInstance(alg).generateSecret(new PBEKeySpec(PASSWORD));
		Cipher jdk = Cipher.getInstance(alg);
		jdk.init(Cipher.DECRYPT_MODE, jdkKey, new PBEParameterSpec(SALT, 1000, new IvParameterSpec(IV)));
		assertArrayEquals(DATA, jdk.doFinal(encrypted));

		// The same Cipher instance is re-initialised for decryption with the same key and IV.
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(IV));
		assertArrayEquals(DATA, cipher.doFinal(encrypted));
		// Decryption has no IV to make up.
		assertThrows(InvalidKeyException.class, () -> cipher.init(Cipher.DECRYPT_MODE, key));
	}
}
