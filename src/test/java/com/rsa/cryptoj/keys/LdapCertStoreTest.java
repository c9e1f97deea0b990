/*
 * Builds a self-signed CA certificate and a leaf certificate the CA signs, and publishes them as
 * binary attributes of two entries under o=Test in an LdapDirectory. It then queries the JsafeJCE
 * LDAP CertStore with an X509CertSelector. The store must return exactly the leaf for the leaf's
 * subject, and nothing for a subject that matches no entry. The directory is started inside the
 * try block and stopped in finally, so a failing assertion still shuts it down.
 */
package com.rsa.cryptoj.keys;

import static org.junit.Assert.assertEquals;

import java.security.KeyPair;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.junit.Test;

import com.rsa.jcp.LDAPCertStoreParameters;

import standin.pki.LdapDirectory;

/** The LDAP certificate store of the JsafeJCE provider against the stand-in directory. */
public class LdapCertStoreTest {

	static {
		// The static block runs during class initialisation, so the provider is in place before
		// CertStore.getInstance asks for it by name.
		if (Security.getProvider("JsafeJCE") == null) {
			Security.addProvider(com.rsa.fips.ProviderLocator.createProvider());
		}
	}

	@Test
	public void findsTheCertificateTheSelectorNames() throws Exception {
		KeyPair ca = TestCerts.rsa();
		KeyPair leaf = TestCerts.rsa();
		Date now = new Date();
		Date from = new Date(now.getTime() - TestCerts.DAY);
		Date to = new Date(now.getTime() + TestCerts.DAY);
		// Subject and issuer are both "CA" and the certificate is signed with ca's own private
		// key, while the leaf is signed with that same CA key.
		X509Certificate caCert = TestCerts.cert("CA", ca.getPublic(), "CA", ca.getPrivate(), 1, from, to, true);
		X509Certificate leafCert = TestCerts.cert("Leaf", leaf.getPublic(), "CA", ca.getPrivate(), 2, from, to, false);
		LdapDirectory directory = new LdapDirectory();
		// Both entries answer the search filter built from "CN=Leaf,O=Test" (O=Test); the selector keeps the leaf.
		directory.addEntry("cn=CA,o=Test", "cn", "CA");
		directory.addEntry("cn=CA,o=Test", "o", "Test");
		directory.addEntry("cn=CA,o=Test", "cACertificate;binary", caCert.getEncoded());
		directory.addEntry("cn=Leaf,o=Test", "cn", "Leaf");
		directory.addEntry("cn=Leaf,o=Test", "o", "Test");
		directory.addEntry("cn=Leaf,o=Test", "userCertificate;binary", leafCert.getEncoded());
		try {
			// The value that directory.start() returns goes into the parameters together with the
			// loopback address, so the store is only built once the directory is up. setSearchRoot
			// confines the search to o=Test.
			LDAPCertStoreParameters params = new LDAPCertStoreParameters("127.0.0.1", directory.start());
			params.setSearchRoot("o=Test");
			CertStore store = CertStore.getInstance("LDAP", params, "JsafeJCE");
			X509CertSelector selector = new X509CertSelector();
			selector.setSubject(new X500Principal("CN=Leaf,O=Test"));

			Collection<?> found = store.getCertificates(selector);
			// Comparing with a one-element list checks two things at once: the leaf is found, and
			// the CA entry, also under o=Test, is dropped by the selector. Stream.toList gives a
			// List, so List.equals can compare it.
			assertEquals(Collections.singletonList(leafCert), found.stream().toList());
			// A subject that matches no entry must give an empty collection rather than an
			// exception.
			selector.setSubject(new X500Principal("CN=Nobody,O=Elsewhere"));
			assertEquals(0, store.getCertificates(selector).size());
		} finally {
			directory.stop();
		}
	}
}
