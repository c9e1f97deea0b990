/*
 * Installs the library's provider once for the class, then checks ECDH on P-256 against the JDK's
 * own implementation, and checks the upper bound on EC key sizes. Each side of the agreement pairs
 * its own private key with the other side's public key. Equal secrets therefore show that the key
 * encodings and the shared-point arithmetic match across the two providers.
 */
package com.rsa.cryptoj.keys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.KeyAgreement;

import org.junit.BeforeClass;
import org.junit.Test;

import com.rsa.fips.ProviderLocator;

/** ECDH of the "JsafeJCE" provider: both sides agree with the JDK on the same secret; and its EC key sizes. */
public class EcKeyAgreementTest {

	@BeforeClass
	public static void install() {
		// Adding the provider only when it is absent leaves one already installed by another test
		// class in the same JVM in place.
		if (Security.getProvider("JsafeJCE") == null) {
			Security.addProvider(ProviderLocator.createProvider());
		}
	}

	@Test
	public void ecdhAgreesWithTheJdk() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "JsafeJCE");
		generator.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair ours = generator.generateKeyPair();
		KeyPairGenerator jdkGenerator = KeyPairGenerator.getInstance("EC");
		jdkGenerator.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair theirs = jdkGenerator.generateKeyPair();

		KeyAgreement agreement = KeyAgreement.getInstance("ECDH", "JsafeJCE");
		// A JsafeJCE private key meets a JDK public key here, and the reverse below, which is what
		// gives the comparison its meaning.
		agreement.init(ours.getPrivate());
		agreement.doPhase(theirs.getPublic(), true);
		byte[] secret = agreement.generateSecret();
		KeyAgreement jdk = KeyAgreement.getInstance("ECDH");
		jdk.init(theirs.getPrivate());
		jdk.doPhase(ours.getPublic(), true);
		// An ECDH secret on secp256r1 is the 32-byte x coordinate of the shared point.
		assertEquals(32, secret.length);
		assertArrayEquals(jdk.generateSecret(), secret);
	}

	@Test
	public void keySizeAboveTheLargestCurveIsRefused() throws Exception {
		// P-521 is the largest curve; a larger size names none.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "JsafeJCE");
		assertThrows(InvalidParameterException.class, () -> generator.initialize(1024));
	}
}
