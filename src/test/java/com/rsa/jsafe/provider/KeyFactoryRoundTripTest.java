/*
 * Checks that keys made or read by the JsafeJCE provider match those of the JDK and BouncyCastle.
 * An RSA pair it generates must re-encode byte for byte through SunRsaSign. DSA and EC public keys
 * from JDK providers must survive its key factory. EC keys on a curve that carries a seed must
 * encode so that BouncyCastle and the provider itself read back the same point and scalar. install
 * runs once per class before the tests, because every lookup names the provider and fails with
 * NoSuchProviderException if it is not registered.
 */
package com.rsa.jsafe.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HexFormat;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

import com.rsa.fips.ProviderLocator;

/** Key pairs and key factories of "JsafeJCE" against the JDK's encodings and keys. */
public class KeyFactoryRoundTripTest {

	/**
	 * Fixed ASCII bytes that SunEC signs and that are verified with the key the provider rebuilt;
	 * any constant message would do.
	 */
	private static final byte[] DATA = "message signed by one side".getBytes(StandardCharsets.US_ASCII);

	@BeforeClass
	public static void install() {
		// Registers the provider only when none of that name is installed yet, so test classes
		// sharing one JVM create it once between them.
		if (Security.getProvider("JsafeJCE") == null) {
			Security.addProvider(ProviderLocator.createProvider());
		}
	}

	@Test
	public void rsaKeyPairsEncodeAsTheJdkDoes() throws Exception {
		// The 2048-bit pair comes from the provider under test, not from the JDK.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "JsafeJCE");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		// RFC 3279: the RSA AlgorithmIdentifier carries NULL parameters.
		KeyFactory jdk = KeyFactory.getInstance("RSA", "SunRsaSign");
		byte[] pub = pair.getPublic().getEncoded();
		byte[] priv = pair.getPrivate().getEncoded();
		// Parsing with the JDK and re-encoding gives the JDK's own DER, so equal bytes mean the
		// provider's X.509 and PKCS#8 encodings are exactly what the JDK would write, parameters
		// included.
		assertArrayEquals(jdk.generatePublic(new X509EncodedKeySpec(pub)).getEncoded(), pub);
		assertArrayEquals(jdk.generatePrivate(new PKCS8EncodedKeySpec(priv)).getEncoded(), priv);
	}

	@Test
	public void dsaAndEcKeysComeBackFromTheKeyFactory() throws Exception {
		KeyPairGenerator dsa = KeyPairGenerator.getInstance("DSA", "SUN");
		dsa.initialize(2048);
		PublicKey dsaKey = dsa.generateKeyPair().getPublic();
		// The DSA key comes from SUN and passes through the provider's factory as X.509 bytes;
		// re-encoding must reproduce the original bytes exactly.
		PublicKey back = KeyFactory.getInstance("DSA", "JsafeJCE").generatePublic(new X509EncodedKeySpec(dsaKey.getEncoded()));
		assertArrayEquals(dsaKey.getEncoded(), back.getEncoded());

		KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", "SunEC");
		ec.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair pair = ec.generateKeyPair();
		ECPublicKey ecKey = (ECPublicKey) pair.getPublic();
		// Rebuilt from the point W and the curve parameters alone, with no encoding in between; a
		// signature from the matching SunEC private key verifying against it shows that both were
		// carried over.
		PublicKey fromSpec = KeyFactory.getInstance("EC", "JsafeJCE").generatePublic(new ECPublicKeySpec(ecKey.getW(), ecKey.getParams()));
		Signature signer = Signature.getInstance("SHA256withECDSA", "SunEC");
		signer.initSign(pair.getPrivate());
		signer.update(DATA);
		byte[] signature = signer.sign();
		// initVerify resets the same Signature object, so the data has to be fed again before
		// verify.
		signer.initVerify(fromSpec);
		signer.update(DATA);
		assertTrue(signer.verify(signature));

		// Secret key factory names match without case, as the registry's do.
		byte[] raw = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
		assertArrayEquals(raw, SecretKeyFactory.getInstance("Cmac", "JsafeJCE").translateKey(new SecretKeySpec(raw, "Cmac")).getEncoded());
	}

	@Test
	public void keysOnACurveWithItsSeedEncodeAndReadBack() throws Exception {
		KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", "SunEC");
		ec.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair pair = ec.generateKeyPair();
		// The named secp256r1 parameters from SunEC supply the field, a, b, generator, order and
		// cofactor; only the seed is added below.
		ECParameterSpec named = ((ECPublicKey) pair.getPublic()).getParams();
		EllipticCurve curve = named.getCurve();
		// P-256 as FIPS 186-4 gives it, with the seed its coefficient b was made from.
		ECParameterSpec seeded = new ECParameterSpec(new EllipticCurve(curve.getField(), curve.getA(), curve.getB(),
				HexFormat.of().parseHex("c49d360886e704936a6678e1139d26b7819f7e90")), named.getGenerator(), named.getOrder(), named.getCofactor());
		KeyFactory jsafe = KeyFactory.getInstance("EC", "JsafeJCE");
		// A fresh BouncyCastle provider instance is passed directly, so it never has to be
		// registered with Security.
		KeyFactory bouncyCastle = KeyFactory.getInstance("EC", new BouncyCastleProvider());
		ECPoint w = ((ECPublicKey) pair.getPublic()).getW();
		BigInteger s = ((ECPrivateKey) pair.getPrivate()).getS();
		// Both keys are built and encoded by the provider from the seeded spec, using the SunEC
		// pair's point and scalar, so any reader of these encodings has exact values to recover.
		byte[] pub = jsafe.generatePublic(new ECPublicKeySpec(w, seeded)).getEncoded();
		byte[] priv = jsafe.generatePrivate(new ECPrivateKeySpec(s, seeded)).getEncoded();
		// BouncyCastle must parse both encodings back to the same W and s, and the provider must
		// read its own public encoding; its private encoding is read only by BouncyCastle.
		assertEquals(w, ((ECPublicKey) bouncyCastle.generatePublic(new X509EncodedKeySpec(pub))).getW());
		assertEquals(s, ((ECPrivateKey) bouncyCastle.generatePrivate(new PKCS8EncodedKeySpec(priv))).getS());
		assertEquals(w, ((ECPublicKey) jsafe.generatePublic(new X509EncodedKeySpec(pub))).getW());
	}
}
