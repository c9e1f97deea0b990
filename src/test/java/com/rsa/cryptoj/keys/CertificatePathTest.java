/*
 * Builds a two-certificate RSA chain with the JDK, then checks that JsafeJCE reads its PkiPath
 * encoding in the same leaf-first order and that the JDK's own PKIX validator accepts a
 * certificate JsafeJCE has parsed. The provider is registered once per JVM before any test runs.
 */
package com.rsa.cryptoj.keys;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

/** JsafeJCE certificate paths: PkiPath read in the JDK's order, and the JDK's PKIX validator on JsafeJCE certificates. */
public class CertificatePathTest {

	static {
		// Registers the provider only if absent, so test classes that run earlier and add it too
		// leave a single registration.
		if (Security.getProvider("JsafeJCE") == null) {
			Security.addProvider(com.rsa.fips.ProviderLocator.createProvider());
		}
	}

	@Test
	public void pkiPathKeepsTheLeafFirstAndTheJdkValidatesTheCertificates() throws Exception {
		Date now = new Date();
		KeyPair rootKeys = TestCerts.rsa();
		// Validity runs from a day before to a day after now, so the validator, which checks
		// against the current time, accepts both certificates.
		X509Certificate root = TestCerts.cert("Harbour Root", rootKeys.getPublic(), "Harbour Root", rootKeys.getPrivate(), 70,
				new Date(now.getTime() - TestCerts.DAY), new Date(now.getTime() + TestCerts.DAY), true);
		X509Certificate leaf = TestCerts.cert("Ferry Gate 2", TestCerts.rsa().getPublic(), "Harbour Root", rootKeys.getPrivate(), 71,
				new Date(now.getTime() - TestCerts.DAY), new Date(now.getTime() + TestCerts.DAY), false);
		byte[] pkiPath = CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(leaf, root)).getEncoded("PkiPath");

		CertificateFactory jsafe = CertificateFactory.getInstance("X.509", "JsafeJCE");
		// The path read by JsafeJCE must list the leaf before the root, as the JDK wrote it.
		assertEquals(Arrays.asList(leaf, root), jsafe.generateCertPath(new ByteArrayInputStream(pkiPath), "PkiPath").getCertificates());

		PKIXParameters params = new PKIXParameters(Collections.singleton(new TrustAnchor(root, null)));
		// PKIXParameters checks revocation by default and no CRLs are given, so checking is turned
		// off.
		params.setRevocationEnabled(false);
		X509Certificate jsafeLeaf = (X509Certificate) jsafe.generateCertificate(new ByteArrayInputStream(leaf.getEncoded()));
		// The path holds only the leaf; the root takes part as the trust anchor, not as a path
		// element.
		CertPathValidator.getInstance("PKIX", "SUN").validate(jsafe.generateCertPath(Collections.singletonList(jsafeLeaf)), params);
	}
}
