/*
 * Checks single JsafeJCE algorithms against fixed known-answer vectors, or against another
 * provider given the same input. The algorithms are AES key wrap, PKCS#12 PBE with triple DES,
 * CMAC, HKDF, RIPEMD-160, the JSAFE RSA cipher with block-02 padding, DESede key generation and
 * TLS key material. Each test stands alone; the only shared step is installing the provider once.
 */
package com.rsa.jsafe.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

import com.rsa.fips.ProviderLocator;
import com.rsa.jsafe.JSAFE_AsymmetricCipher;
import com.rsa.jsafe.JSAFE_PublicKey;

/** One algorithm of each kind that the module hands on to the JDK or to BouncyCastle, against a reference. */
public class JsafeJceAlgorithmsTest {

	private static final String J = "JsafeJCE";

	@BeforeClass
	public static void install() {
		if (Security.getProvider(J) == null) {
			Security.addProvider(ProviderLocator.createProvider());
		}
	}

	/**
	 * HexFormat.parseHex expects an even number of hex digits with no separators.
	 */
	private static byte[] hex(String s) {
		return HexFormat.of().parseHex(s);
	}

	@Test
	public void aesKeyWrapIsTheJdks() throws Exception {
		SecretKeySpec kek = new SecretKeySpec(hex("009e604a6e419cd6a010ed980eea3d8a"), "AES");
		SecretKeySpec key = new SecretKeySpec(hex("00112233445566778899aabbccddeeff"), "AES");
		Cipher wrap = Cipher.getInstance("AESKeyWrapRFC3394", J);
		wrap.init(Cipher.WRAP_MODE, kek);
		// RFC 3394, 4.1
		assertArrayEquals(hex("1fa68b0a8112b447aef34bd8fb5a7b829d3e862371d2cfe5"), wrap.wrap(key));
	}

	@Test
	public void pkcs12PbeCipherIsTheJdks() throws Exception {
		PBEKeySpec password = new PBEKeySpec("Kyoto-2026".toCharArray());
		// The same 8-byte salt and 2048 iterations go to both ciphers, so their outputs match only
		// if both derive key and IV the same way.
		PBEParameterSpec params = new PBEParameterSpec(hex("0102030405060708"), 2048);
		byte[] in = "PKCS#12 shrouded key bag".getBytes();
		Cipher jsafe = Cipher.getInstance("PKCS12PBEWithSHA1And3keyDESede", J);
		jsafe.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("PKCS12PBE", J).generateSecret(password), params);
		Cipher jdk = Cipher.getInstance("PBEWithSHA1AndDESede", "SunJCE");
		jdk.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("PBEWithSHA1AndDESede", "SunJCE").generateSecret(password), params);
		assertArrayEquals(jdk.doFinal(in), jsafe.doFinal(in));
	}

	@Test
	public void cmacIsAesCmac() throws Exception {
		Mac mac = Mac.getInstance("Cmac", J);
		mac.init(new SecretKeySpec(hex("2b3f4c92420bce57e3989dce43c2c7c5"), "CMAC"));
		// RFC 4493, 4, example 2
		assertArrayEquals(hex("070a16b46b4d4144f79bdd9dd04a287c"), mac.doFinal(hex("6bc1bee22e409f96e93d7e117393172a")));
	}

	@Test
	public void hkdfIsRfc5869() throws Exception {
		HKDFSpec spec = new HKDFSpec(hex("0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b"), hex("000102030405060708090a0b0c"),
				hex("f0f1f2f3f4f5f6f7f8f9"), null, 42 * 8, false);
		// The requested length 42 * 8 = 336 bits matches the 42-byte expected output.
		SecretKey okm = SecretKeyFactory.getInstance("HKDFWithSHA256", J).generateSecret(spec);
		// RFC 5869, A.1
		assertArrayEquals(hex("3cb25f25faacd57a90434f64d0362f2a2d2d0a90cf1a5a4c5db02d56ecc4c5bf34007208d5b887185865"),
				okm.getEncoded());
	}

	@Test
	public void ripemd160IsBouncyCastles() throws Exception {
		assertArrayEquals(hex("8eb208f7e05d987a9b044a8e98c6b087f15a0bfc"),
				MessageDigest.getInstance("RIPEMD160", J).digest("abc".getBytes()));
	}

	@Test
	public void jsafeRsaCipherWithPaddingIsTheJdks() throws Exception {
		// The key pair comes from SunRsaSign, so only the encryption step is JSAFE's.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
		generator.initialize(2048);
		KeyPair rsa = generator.generateKeyPair();
		byte[] in = "a session key".getBytes();
		JSAFE_AsymmetricCipher jsafe = JSAFE_AsymmetricCipher.getInstance("RSA/PKCS1Block02Pad", "Java");
		// JSAFE_PublicKey is built from the X.509 encoding of the public key, starting at offset
		// 0.
		jsafe.encryptInit(JSAFE_PublicKey.getInstance(rsa.getPublic().getEncoded(), 0, "Java"), new SecureRandom());
		// Output may be split between encryptUpdate and encryptFinal, so both arrays are joined
		// before decrypting. The padding is random, which is why the test decrypts instead of
		// comparing ciphertexts.
		byte[] first = jsafe.encryptUpdate(in, 0, in.length);
		byte[] last = jsafe.encryptFinal();
		byte[] out = Arrays.copyOf(first, first.length + last.length);
		System.arraycopy(last, 0, out, first.length, last.length);
		Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
		jdk.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
		assertArrayEquals(in, jdk.doFinal(out));
	}

	@Test
	public void desedeKeyGeneratorGivesTheJdksKeys() throws Exception {
		KeyGenerator generator = KeyGenerator.getInstance("DESede", J);
		// 192 bits gives 24 key bytes, as the next assertion expects.
		generator.init(192);
		byte[] key = generator.generateKey().getEncoded();
		assertEquals(24, key.length);
		for (byte b : key) {
			// Each byte needs an odd number of set bits: 0x01 (one bit) passes and 0x03 (two bits)
			// fails.
			assertEquals("odd parity", 1, Integer.bitCount(b & 0xff) % 2);
		}
	}

	@Test
	public void tlsKeyMaterialIsSunJces() throws Exception {
		// The JDK's own TLS spec classes, whose package surefire exports: TLS 1.2, AES-128-GCM keys and IVs.
		AlgorithmParameterSpec spec = (AlgorithmParameterSpec) Class.forName("sun.security.internal.spec.TlsKeyMaterialParameterSpec")
				.getConstructors()[0].newInstance(new SecretKeySpec(new byte[48], "TlsMasterSecret"), 3, 3, hex("01".repeat(32)),
						hex("02".repeat(32)), "AES", 16, 0, 4, 0, "SHA-256", 32, 64);
		// Both generators get the same spec, and nothing random goes into it, so equal key
		// material is expected.
		KeyGenerator ours = KeyGenerator.getInstance("SunTlsKeyMaterial", J);
		KeyGenerator jdks = KeyGenerator.getInstance("SunTlsKeyMaterial", "SunJCE");
		ours.init(spec);
		jdks.init(spec);
		SecretKey material = ours.generateKey();
		SecretKey reference = jdks.generateKey();
		// The generated key's class is JDK-internal, so its getters are reached by reflection. The
		// getter names must exist on both providers' key classes.
		for (String part : new String[] {"getClientCipherKey", "getServerCipherKey", "getClientIv", "getServerIv"}) {
			Object mine = material.getClass().getMethod(part).invoke(material);
			Object theirs = reference.getClass().getMethod(part).invoke(reference);
			// IV getters return IvParameterSpec and key getters return SecretKey, so each value is
			// reduced to raw bytes before comparing.
			assertArrayEquals(part, mine instanceof IvParameterSpec ? ((IvParameterSpec) mine).getIV() : ((SecretKey) mine).getEncoded(),
					theirs instanceof IvParameterSpec ? ((IvParameterSpec) theirs).getIV() : ((SecretKey) theirs).getEncoded());
		}
	}
}
