/*
 * Checks the provider's password-based services against SunJCE using identical inputs. One is a
 * PKCS#12-style HMAC keyed from a password. The other is a PBES2 cipher whose key holds only the
 * password, while salt, iteration count and IV arrive in the parameters. Equal outputs from both
 * providers are the only check on the derivations.
 */
package com.rsa.jsafe.provider;

import static org.junit.Assert.assertArrayEquals;

import java.nio.charset.StandardCharsets;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.junit.BeforeClass;
import org.junit.Test;

import com.rsa.fips.ProviderLocator;

/** Password MACs and password-based ciphers of "JsafeJCE", used as JCA callers use the JDK's. */
public class PasswordMacAndPbeTest {

	private static final char[] PASSWORD = "Hokkaido-Snow-19".toCharArray();
	private static final byte[] SALT = "sixteen byte salt".getBytes(StandardCharsets.US_ASCII);
	/**
	 * Sixteen bytes, one AES block, given as the CBC IV to both ciphers.
	 */
	private static final byte[] IV = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] DATA = "a message to protect with a password".getBytes(StandardCharsets.US_ASCII);

	@BeforeClass
	public static void install() {
		if (Security.getProvider("JsafeJCE") == null) {
			Security.addProvider(ProviderLocator.createProvider());
		}
	}

	@Test
	public void pkcs12PasswordMacMatchesTheJdk() throws Exception {
		// One password key from SunJCE goes to both MACs, so only the MAC implementation differs.
		SecretKey password = SecretKeyFactory.getInstance("PBE", "SunJCE").generateSecret(new PBEKeySpec(PASSWORD));
		PBEParameterSpec params = new PBEParameterSpec(SALT, 1000);
		// The provider names the algorithm HmacPKCS12PBESHA256 where SunJCE says HmacPBESHA256;
		// the test expects identical output from both.
		Mac mac = Mac.getInstance("HmacPKCS12PBESHA256", "JsafeJCE");
		mac.init(password, params);
		Mac jdk = Mac.getInstance("HmacPBESHA256", "SunJCE");
		jdk.init(password, params);
		assertArrayEquals(jdk.doFinal(DATA), mac.doFinal(DATA));
	}

	@Test
	public void pbes2TakesSaltAndCountFromTheParameters() throws Exception {
		String alg = "PBEWithHmacSHA256AndAES_256";
		SecretKeyFactory factory = SecretKeyFactory.getInstance(alg, "JsafeJCE");
		SecretKey key = factory.generateSecret(new PBEKeySpec(PASSWORD));
		// The factory's key spec must hand back the same password characters.
		assertArrayEquals(PASSWORD, ((PBEKeySpec) factory.getKeySpec(key, PBEKeySpec.class)).getPassword());
		// Salt, 1000 iterations and the IV all reach the cipher here at init, not through the key.
		PBEParameterSpec params = new PBEParameterSpec(SALT, 1000, new IvParameterSpec(IV));
		Cipher cipher = Cipher.getInstance(alg, "JsafeJCE");
		cipher.init(Cipher.ENCRYPT_MODE, key, params);
		Cipher jdk = Cipher.getInstance(alg, "SunJCE");
		jdk.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(alg, "SunJCE").generateSecret(new PBEKeySpec(PASSWORD)), params);
		assertArrayEquals(jdk.doFinal(DATA), cipher.doFinal(DATA));
	}
}
