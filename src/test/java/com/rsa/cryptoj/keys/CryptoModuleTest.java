package com.rsa.cryptoj.keys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.MAC;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.Signature;
import com.rsa.crypto.SymmCipher;

/** The module as the provider classes obtain it: the loader finds the stand-in module, the factory wraps it. */
public class CryptoModuleTest {

	private static final byte[] DATA = "one-time password".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

	private final CryptoModule module = CryptoModuleFactory.getModule(FipsContextHolder.getContext(), Device.JAVA);

	@Test
	public void digestsAsTheJdkDoes() throws Exception {
		com.rsa.crypto.MessageDigest digest = module.newMessageDigest("SHA256");
		digest.update(DATA, 0, DATA.length);
		byte[] out = new byte[digest.getDigestSize()];
		digest.digest(out, 0);
		assertArrayEquals(java.security.MessageDigest.getInstance("SHA-256").digest(DATA), out);
		// Through the library's own digest class, as its provider registers it.
		assertArrayEquals(java.security.MessageDigest.getInstance("SHA-512/256").digest(DATA),
				new Sha512256Digest(FipsContextHolder.getContext(), null, module).digest(DATA));
	}

	@Test
	public void macsAndEncryptsAsTheJdkDoes() throws Exception {
		KeyBuilder keys = module.getKeyBuilder();
		MAC mac = module.newMAC("HMAC/SHA256");
		mac.init(keys.newSecretKey(KEY, 0, KEY.length, "HMAC"), null);
		mac.update(DATA, 0, DATA.length);
		byte[] tag = new byte[mac.getMacLength()];
		mac.mac(tag, 0);
		Mac jdkMac = Mac.getInstance("HmacSHA256");
		jdkMac.init(new SecretKeySpec(KEY, "HmacSHA256"));
		assertArrayEquals(jdkMac.doFinal(DATA), tag);

		byte[] iv = new byte[16];
		SymmCipher cipher = module.newSymmetricCipher("AES/CBC/PKCS5Padding");
		AlgInputParams params = module.newAlgInputParams();
		params.set("iv", iv);
		cipher.init(1, keys.newSecretKey(KEY, 0, 16, "AES"), params, null);
		byte[] out = new byte[cipher.getOutputSize(DATA.length)];
		int n = cipher.update(DATA, 0, DATA.length, out, 0);
		n += cipher.doFinal(out, n);
		Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
		assertArrayEquals(jdk.doFinal(DATA), Arrays.copyOf(out, n));
	}

	@Test
	public void signsWhatTheJdkVerifies() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		RSAPrivateCrtKey k = (RSAPrivateCrtKey) pair.getPrivate();
		Signature signature = module.newSignature("SHA256/RSA");
		signature.initSign(module.getKeyBuilder().newRSAPrivateKey(k.getModulus().toByteArray(),
				k.getPublicExponent().toByteArray(), k.getPrivateExponent().toByteArray(), k.getPrimeP().toByteArray(),
				k.getPrimeQ().toByteArray(), k.getPrimeExponentP().toByteArray(), k.getPrimeExponentQ().toByteArray(),
				k.getCrtCoefficient().toByteArray(), null));
		signature.update(DATA, 0, DATA.length);
		java.security.Signature jdk = java.security.Signature.getInstance("SHA256withRSA");
		jdk.initVerify(pair.getPublic());
		jdk.update(DATA);
		assertTrue(jdk.verify(signature.sign()));
	}

	@Test
	public void unknownNamesFailAsTheCallersExpect() {
		assertThrows(NoSuchAlgorithmException.class, () -> module.newMessageDigest("NOPE256"));
		// The selector tries each device and reports the algorithm unsupported on all of them.
		assertThrows(SecurityException.class, () -> ModuleSelector.getMessageDigest("RIPEMD160",
				FipsContextHolder.getContext(), Arrays.asList(Device.JAVA)));
	}
}
