/*
 * Writes the same self-signed RSA key and certificate into a PKCS#12 store twice, once through
 * JsafeJCE and once through the SUN provider. It then loads each byte stream with JsafeJCE and
 * checks the private exponent, the CRT coefficient, the certificate and a one-entry chain. Loading
 * JsafeJCE's own output with a wrong password must fail with IOException.
 */
package com.rsa.cryptoj.keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Date;

import org.junit.Test;

/** The PKCS#12 key store of the JsafeJCE provider: its own files and the JDK's. */
public class Pkcs12KeyStore2Test {

	static {
		if (Security.getProvider("JsafeJCE") == null) {
			Security.addProvider(com.rsa.fips.ProviderLocator.createProvider());
		}
	}

	@Test
	public void storesAndLoadsKeyAndCertificateReadsTheJdksStoreAndRefusesAWrongPassword() throws Exception {
		char[] password = "store-pass".toCharArray();
		KeyPair keys = TestCerts.rsa();
		Date now = new Date();
		// The certificate is self-signed: issuer "Me", signed with keys.getPrivate(), serial 7.
		X509Certificate cert = TestCerts.cert("Me", keys.getPublic(), "Me", keys.getPrivate(), 7,
				new Date(now.getTime() - TestCerts.DAY), new Date(now.getTime() + TestCerts.DAY), false);
		// stores[i] holds the output of writers[i], so stores[0] is JsafeJCE's file and stores[1]
		// is SUN's.
		byte[][] stores = new byte[2][];
		String[] writers = {"JsafeJCE", "SUN"};
		for (int i = 0; i < 2; i++) {
			KeyStore store = KeyStore.getInstance("PKCS12", writers[i]);
			// load(null, null) makes an empty store; KeyStore refuses setKeyEntry until the store
			// has been loaded.
			store.load(null, null);
			// One password protects both the entry and the whole file, so getKey and load below
			// use the same one.
			store.setKeyEntry("me", keys.getPrivate(), password, new Certificate[] {cert});
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			store.store(out, password);
			stores[i] = out.toByteArray();
		}

		for (byte[] written : stores) {
			KeyStore loaded = KeyStore.getInstance("PKCS12", "JsafeJCE");
			loaded.load(new ByteArrayInputStream(written), password);
			RSAPrivateCrtKey key = (RSAPrivateCrtKey) loaded.getKey("me", password);
			// Comparing the private exponent and the CRT coefficient checks that the CRT fields
			// survive the round trip, not only the modulus.
			assertEquals(((RSAPrivateCrtKey) keys.getPrivate()).getPrivateExponent(), key.getPrivateExponent());
			assertEquals(((RSAPrivateCrtKey) keys.getPrivate()).getCrtCoefficient(), key.getCrtCoefficient());
			assertEquals(cert, loaded.getCertificate("me"));
			assertEquals(1, loaded.getCertificateChain("me").length);
		}
		// KeyStore.load reports a wrong integrity password as IOException.
		assertThrows(IOException.class, () -> KeyStore.getInstance("PKCS12", "JsafeJCE")
				.load(new ByteArrayInputStream(stores[0]), "wrong-pass".toCharArray()));
	}
}
