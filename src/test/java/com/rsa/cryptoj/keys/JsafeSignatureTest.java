/*
 * Checks that JsafeJCE signatures and signatures from the provider picked by default lookup verify
 * each other. It does this for SHA256withRSA over a 2048-bit key and SHA256withECDSA over
 * secp256r1, with both key pairs made by the default provider. One helper runs both directions
 * plus a negative case, so each test only supplies an algorithm name and a key pair.
 */
package com.rsa.cryptoj.keys;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

import org.junit.BeforeClass;
import org.junit.Test;

import com.rsa.fips.ProviderLocator;

/** Signatures of the "JsafeJCE" provider against the JDK's, both ways. */
public class JsafeSignatureTest {

	private static final byte[] DATA = "batch signature over the token records".getBytes(StandardCharsets.US_ASCII);

	@BeforeClass
	public static void install() {
		// The provider is added only when absent, so test classes sharing one JVM do not install
		// it twice. addProvider appends it after the existing providers, so name-only getInstance
		// calls still resolve elsewhere first.
		if (Security.getProvider("JsafeJCE") == null) {
			Security.addProvider(ProviderLocator.createProvider());
		}
	}

	private static void signAndVerifyAgainstTheJdk(String alg, KeyPair pair) throws Exception {
		Signature signer = Signature.getInstance(alg, "JsafeJCE");
		signer.initSign(pair.getPrivate());
		// JsafeJCE hashes DATA in two slices (the first 10 bytes, then the rest), while the other
		// side takes it in one call, so split updates must hash to the same message.
		signer.update(DATA, 0, 10);
		signer.update(DATA, 10, DATA.length - 10);
		byte[] signature = signer.sign();
		// The name-only lookup returns the first registered provider offering alg, which is not
		// JsafeJCE when it was appended here.
		Signature jdk = Signature.getInstance(alg);
		jdk.initVerify(pair.getPublic());
		jdk.update(DATA);
		assertTrue(alg, jdk.verify(signature));

		// The same Signature object is re-initialised for signing, so one instance serves as
		// verifier and then as signer.
		jdk.initSign(pair.getPrivate());
		jdk.update(DATA);
		byte[] jdkSignature = jdk.sign();
		Signature verifier = Signature.getInstance(alg, "JsafeJCE");
		verifier.initVerify(pair.getPublic());
		verifier.update(DATA);
		assertTrue(alg, verifier.verify(jdkSignature));
		// Flipping the low bit of byte 3 must make the signature fail to verify. initVerify starts
		// the verifier afresh before the changed bytes are fed in.
		byte[] changed = DATA.clone();
		changed[3] ^= 1;
		verifier.initVerify(pair.getPublic());
		verifier.update(changed);
		assertFalse(alg, verifier.verify(jdkSignature));
	}

	@Test
	public void rsaSignsAndVerifiesAsTheJdk() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		signAndVerifyAgainstTheJdk("SHA256withRSA", generator.generateKeyPair());
	}

	@Test
	public void ecdsaSignsAndVerifiesAsTheJdk() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec("secp256r1"));
		signAndVerifyAgainstTheJdk("SHA256withECDSA", generator.generateKeyPair());
	}
}
