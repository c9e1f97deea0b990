/*
 * Builds small certificate hierarchies with TestCerts and runs them through the JsafeJCE
 * certificate factory, PKIX validator and PKIX builder, often checking the same path with the
 * JDK's validator as a second opinion. The helpers keep each test short. path lists certificates
 * leaf first, params and build take one self-signed anchor, and ext turns a Bouncy Castle
 * extension into the DER bytes that TestCerts.cert appends. Certificates are valid from ten days
 * ago to ten days ahead unless a test narrows that. Tests that start an OCSP responder stop it in
 * a finally block.
 */
package com.rsa.cryptoj.keys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorException.BasicReason;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.PolicyNode;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.GeneralSubtree;
import org.bouncycastle.asn1.x509.NameConstraints;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.ocsp.OCSPRequest;
import org.junit.Test;

import com.rsa.jcp.CertPathWithOCSPParameters;
import com.rsa.jcp.OCSPResponderConfig;
import com.rsa.jcp.OCSPWithRespondersParameters;

import standin.pki.OcspResponder;

/** PKIX path validation through the JsafeJCE provider: validity, CA rules, revocation by CRL and by OCSP. */
public class PkixPathValidatorTest {

	static {
		// Runs once when the class loads, before any test asks for a JsafeJCE service by name; the
		// null check avoids adding the provider twice when another test class has already
		// installed it.
		if (Security.getProvider("JsafeJCE") == null) {
			Security.addProvider(com.rsa.fips.ProviderLocator.createProvider());
		}
	}

	private final Date now = new Date();
	/**
	 * past and future are derived from now, so every certificate made with them is current when
	 * the tests run, with ten days to spare on either side.
	 */
	private final Date past = new Date(now.getTime() - 10 * TestCerts.DAY);
	private final Date future = new Date(now.getTime() + 10 * TestCerts.DAY);

	private static CertPath path(X509Certificate... certs) throws Exception {
		// The anchor is never passed in here, because a PKIX path runs from the target up to the
		// certificate just below the trust anchor.
		return CertificateFactory.getInstance("X.509", "JsafeJCE").generateCertPath(Arrays.asList(certs));
	}

	private static PKIXParameters params(X509Certificate anchor, boolean revocation) throws Exception {
		// The null name constraints mean the anchor itself imposes none; revocation is set per
		// test because only the CRL and OCSP tests supply revocation data.
		PKIXParameters params = new PKIXParameters(Collections.singleton(new TrustAnchor(anchor, null)));
		params.setRevocationEnabled(revocation);
		return params;
	}

	private static PKIXCertPathValidatorResult validate(CertPath path, CertPathParameters params) throws Exception {
		return (PKIXCertPathValidatorResult) CertPathValidator.getInstance("PKIX", "JsafeJCE").validate(path, params);
	}

	/** Builds a path to the target from the certificates in one Collection store. */
	private static PKIXCertPathBuilderResult build(X509Certificate anchor, X509Certificate target, X509Certificate... store)
			throws Exception {
		X509CertSelector selector = new X509CertSelector();
		// Matching the exact target certificate fixes where the builder must end; the store holds
		// the candidate issuers it may chain through.
		selector.setCertificate(target);
		PKIXBuilderParameters params = new PKIXBuilderParameters(Collections.singleton(new TrustAnchor(anchor, null)), selector);
		// Revocation is off because the builder tests supply no CRLs and no responder.
		params.setRevocationEnabled(false);
		params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(store))));
		return (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX", "JsafeJCE").build(params);
	}

	private static byte[] ext(ASN1ObjectIdentifier oid, boolean critical, ASN1Encodable value) throws Exception {
		// The Extension constructor wraps the DER value in the extnValue OCTET STRING; the whole
		// Extension SEQUENCE is then encoded so TestCerts.cert can write it into the extensions
		// list as it stands.
		return new Extension(oid, critical, value.toASN1Primitive().getEncoded(ASN1Encoding.DER)).getEncoded(ASN1Encoding.DER);
	}

	@Test
	public void twoCertificatePathValidatesAndExpiredOrNonCaLinksFailAsTheJdkSays() throws Exception {
		KeyPair root = TestCerts.rsa();
		KeyPair sub = TestCerts.rsa();
		KeyPair leaf = TestCerts.rsa();
		// Root is self-signed with its own key and is the only trust anchor; Sub is a CA under
		// Root, and Leaf is an end entity under Sub.
		X509Certificate rootCert = TestCerts.cert("Root", root.getPublic(), "Root", root.getPrivate(), 1, past, future, true);
		X509Certificate subCert = TestCerts.cert("Sub", sub.getPublic(), "Root", root.getPrivate(), 2, past, future, true);
		X509Certificate leafCert = TestCerts.cert("Leaf", leaf.getPublic(), "Sub", sub.getPrivate(), 3, past, future, false);
		PKIXParameters params = params(rootCert, false);

		// The path holds only Leaf and Sub; the validator must reach Root through the anchor and
		// return Leaf's public key.
		PKIXCertPathValidatorResult result = validate(path(leafCert, subCert), params);
		assertArrayEquals(leaf.getPublic().getEncoded(), result.getPublicKey().getEncoded());
		assertEquals(rootCert, result.getTrustAnchor().getTrustedCert());
		// The JDK's default PKIX validator must accept the same path built by JsafeJCE's
		// certificate factory.
		CertPathValidator.getInstance("PKIX").validate(path(leafCert, subCert), params);

		// Expired a day ago; its issuer and signature are otherwise correct.
		X509Certificate expired = TestCerts.cert("Leaf", leaf.getPublic(), "Sub", sub.getPrivate(), 4, past,
				new Date(now.getTime() - TestCerts.DAY), false);
		// Same key and names as Sub, but with ca false no basicConstraints is written, so it may
		// not act as Leaf's issuer.
		X509Certificate notCa = TestCerts.cert("Sub", sub.getPublic(), "Root", root.getPrivate(), 5, past, future, false);
		// Names Sub as issuer but is signed with Leaf's own key, so checking the signature against
		// Sub's key fails.
		X509Certificate foreign = TestCerts.cert("Leaf", leaf.getPublic(), "Sub", leaf.getPrivate(), 6, past, future, false);
		// Each bad path differs from the good one in a single certificate, and both validators
		// must reject each of them.
		for (CertPath bad : Arrays.asList(path(expired, subCert), path(leafCert, notCa), path(foreign, subCert))) {
			assertThrows(CertPathValidatorException.class, () -> CertPathValidator.getInstance("PKIX").validate(bad, params));
			assertThrows(CertPathValidatorException.class, () -> validate(bad, params));
		}
	}

	@Test
	public void leafOnTheIssuersCrlFailsAndOthersPass() throws Exception {
		KeyPair ca = TestCerts.rsa();
		KeyPair leaf = TestCerts.rsa();
		X509Certificate caCert = TestCerts.cert("CA", ca.getPublic(), "CA", ca.getPrivate(), 1, past, future, true);
		// Good and Revoked share a key and an issuer and differ only in serial; the CRL lists
		// serial 11 alone.
		X509Certificate good = TestCerts.cert("Good", leaf.getPublic(), "CA", ca.getPrivate(), 10, past, future, false);
		X509Certificate revoked = TestCerts.cert("Revoked", leaf.getPublic(), "CA", ca.getPrivate(), 11, past, future, false);
		PKIXParameters params = params(caCert, true);
		// The CRL goes into a Collection store from the JsafeJCE provider, where the validator
		// looks for revocation data.
		params.addCertStore(CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(Arrays.asList(TestCerts.crl("CA", ca.getPrivate(), 11))), "JsafeJCE"));

		validate(path(good), params);
		// The failure must name revocation, not some other cause such as a missing CRL.
		assertTrue(assertThrows(CertPathValidatorException.class, () -> validate(path(revoked), params))
				.getMessage().contains("revoked"));
	}

	@Test
	public void jdkValidatorChecksRevocationOnCrlsThatJsafeJceParsed() throws Exception {
		KeyPair ca = TestCerts.rsa();
		X509Certificate caCert = TestCerts.cert("CA", ca.getPublic(), "CA", ca.getPrivate(), 1, past, future, true);
		X509Certificate good = TestCerts.cert("Good", TestCerts.rsa().getPublic(), "CA", ca.getPrivate(), 10, past, future, false);
		X509Certificate revoked = TestCerts.cert("Revoked", good.getPublicKey(), "CA", ca.getPrivate(), 11, past, future, false);
		// Round-tripping the encoded CRL through the JsafeJCE factory gives a CRL object from that
		// provider, which then sits in a JDK store for the JDK validator.
		CRL crl = CertificateFactory.getInstance("X.509", "JsafeJCE").generateCRL(
				new ByteArrayInputStream(TestCerts.crl("CA", ca.getPrivate(), 11).getEncoded()));
		PKIXParameters params = params(caCert, true);
		params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(crl))));

		CertPathValidator.getInstance("PKIX").validate(path(good), params);
		// getReason gives the standard REVOKED reason, a stricter check than the message text used
		// for JsafeJCE.
		assertEquals(BasicReason.REVOKED, assertThrows(CertPathValidatorException.class,
				() -> CertPathValidator.getInstance("PKIX").validate(path(revoked), params)).getReason());
	}

	@Test
	public void ocspResponderAnswersGoodThenRevoked() throws Exception {
		KeyPair ca = TestCerts.rsa();
		KeyPair leaf = TestCerts.rsa();
		X509Certificate caCert = TestCerts.cert("CA", ca.getPublic(), "CA", ca.getPrivate(), 1, past, future, true);
		X509Certificate leafCert = TestCerts.cert("Leaf", leaf.getPublic(), "CA", ca.getPrivate(), 20, past, future, false);
		OcspResponder responder = new OcspResponder(caCert, ca.getPrivate(), caCert);
		try {
			// The config points the validator at the running responder by the address start
			// returned.
			OCSPResponderConfig config = new OCSPResponderConfig(responder.start().toString(), caCert);
			CertPathWithOCSPParameters params = new CertPathWithOCSPParameters(params(caCert, true),
					new OCSPWithRespondersParameters(Collections.singletonList(config), true, false));

			// Before any revocation the responder answers good, so validation succeeds.
			validate(path(leafCert), params);
			// Serial 20 is Leaf's; marking it revoked as of a day ago makes the same validation
			// fail on the next query.
			responder.revoke(BigInteger.valueOf(20), new Date(now.getTime() - TestCerts.DAY), 1);
			assertTrue(assertThrows(CertPathValidatorException.class, () -> validate(path(leafCert), params))
					.getMessage().contains("revoked"));
		} finally {
			// Runs even when an assertion fails, so the responder does not stay running after the
			// test.
			responder.stop();
		}
	}

	@Test
	public void signedOcspRequestNamesItsRequestorAndIsAnswered() throws Exception {
		KeyPair ca = TestCerts.rsa();
		KeyPair requestor = TestCerts.rsa();
		X509Certificate caCert = TestCerts.cert("CA", ca.getPublic(), "CA", ca.getPrivate(), 1, past, future, true);
		X509Certificate leafCert = TestCerts.cert("Leaf", TestCerts.rsa().getPublic(), "CA", ca.getPrivate(), 20, past, future, false);
		// The requestor certificate is issued by the same CA with serial 21; it is the chain
		// handed to setSigning below.
		X509Certificate requestorCert = TestCerts.cert("Requestor", requestor.getPublic(), "CA", ca.getPrivate(), 21, past, future, false);
		OcspResponder responder = new OcspResponder(caCert, ca.getPrivate(), caCert);
		try {
			OCSPResponderConfig config = new OCSPResponderConfig(responder.start().toString(), caCert);
			// With signing set, requests for this responder are signed with the requestor key
			// under SHA256withRSA.
			config.setSigning(requestor.getPrivate(), "SHA256withRSA", Collections.singletonList(requestorCert));
			// Validation must still succeed, so the responder accepts and answers the signed
			// request.
			validate(path(leafCert), new CertPathWithOCSPParameters(params(caCert, true),
					new OCSPWithRespondersParameters(Collections.singletonList(config), true, false)));

			// The request is built again with the same leaf, issuer key and config so that its
			// encoding can be parsed with Bouncy Castle and inspected.
			byte[] encoded = new OcspRequestBuilder(FipsContextHolder.getContext(), Arrays.asList(Device.JAVA), leafCert,
					caCert.getPublicKey(), config).encode();
			OCSPRequest request = OCSPRequest.getInstance(encoded);
			// The requestorName is a directory name whose encoding must equal the subject of the
			// requestor certificate.
			assertArrayEquals(requestorCert.getSubjectX500Principal().getEncoded(),
					request.getTbsRequest().getRequestorName().getName().toASN1Primitive().getEncoded());
			// The signature covers tbsRequest as DER, as a responder re-encodes it.
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(requestor.getPublic());
			verifier.update(request.getTbsRequest().getEncoded(ASN1Encoding.DER));
			assertTrue(verifier.verify(request.getOptionalSignature().getSignature().getOctets()));
		} finally {
			responder.stop();
		}
	}

	@Test
	public void builderFindsTheIssuerNamedByTheAuthorityKeyIdentifier() throws Exception {
		KeyPair root = TestCerts.rsa();
		KeyPair ca = TestCerts.rsa();
		// caId is set as CA's subject key identifier and as Leaf's authority key identifier, which
		// links the two by key id.
		byte[] caId = {1, 2, 3, 4};
		X509Certificate rootCert = TestCerts.cert("Root", root.getPublic(), "Root", root.getPrivate(), 1, past, future, true);
		X509Certificate caCert = TestCerts.cert("CA", ca.getPublic(), "Root", root.getPrivate(), 2, past, future, true,
				ext(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(caId)));
		// Leaf's own key identifier differs from caId, so only the authority key identifier points
		// at CA.
		X509Certificate leafCert = TestCerts.cert("Leaf", TestCerts.rsa().getPublic(), "CA", ca.getPrivate(), 3, past, future, false,
				ext(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(new byte[] {5, 6, 7, 8})),
				ext(Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(caId)));

		// The store also holds Leaf and Root; the built path is Leaf then CA, and Root is left out
		// because it is the anchor.
		assertEquals(Arrays.asList(leafCert, caCert), build(rootCert, leafCert, leafCert, caCert, rootCert).getCertPath().getCertificates());
	}

	@Test
	public void crossCertifiedCasWithoutAnAnchorFailToBuild() throws Exception {
		KeyPair root = TestCerts.rsa();
		KeyPair ca1 = TestCerts.rsa();
		KeyPair ca2 = TestCerts.rsa();
		X509Certificate rootCert = TestCerts.cert("Root", root.getPublic(), "Root", root.getPrivate(), 1, past, future, true);
		// CA1 and CA2 certify each other and neither is issued by Root, so the store holds a loop
		// with no way to the anchor; the builder has to stop and throw rather than follow the
		// loop.
		X509Certificate ca1Cert = TestCerts.cert("CA1", ca1.getPublic(), "CA2", ca2.getPrivate(), 2, past, future, true);
		X509Certificate ca2Cert = TestCerts.cert("CA2", ca2.getPublic(), "CA1", ca1.getPrivate(), 3, past, future, true);
		X509Certificate leafCert = TestCerts.cert("Leaf", TestCerts.rsa().getPublic(), "CA1", ca1.getPrivate(), 4, past, future, false);

		assertThrows(CertPathBuilderException.class, () -> build(rootCert, leafCert, leafCert, ca1Cert, ca2Cert));
	}

	@Test
	public void anyPolicyLeafValidatesUnderTwoInitialPolicies() throws Exception {
		KeyPair root = TestCerts.rsa();
		X509Certificate rootCert = TestCerts.cert("Root", root.getPublic(), "Root", root.getPrivate(), 1, past, future, true);
		// 2.5.29.32.0 is the anyPolicy identifier.
		X509Certificate leafCert = TestCerts.cert("Leaf", TestCerts.rsa().getPublic(), "Root", root.getPrivate(), 2, past, future, false,
				ext(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier("2.5.29.32.0")))));
		PKIXParameters params = params(rootCert, false);
		// Neither initial policy appears in any certificate; only the leaf's anyPolicy can satisfy
		// them while an explicit policy is required.
		params.setInitialPolicies(new HashSet<>(Arrays.asList("1.2.3.4", "1.2.3.5")));
		params.setExplicitPolicyRequired(true);

		// RFC 5280 6.1.5 (g)(iii): the anyPolicy leaf is replaced by one node per initial policy.
		Set<String> policies = new HashSet<>();
		// The tree's root is the depth-0 anyPolicy node, so its children are the nodes for the
		// single certificate in the path.
		for (Iterator<? extends PolicyNode> it = validate(path(leafCert), params).getPolicyTree().getChildren(); it.hasNext();) {
			policies.add(it.next().getValidPolicy());
		}
		assertEquals(params.getInitialPolicies(), policies);
	}

	@Test
	public void ipAddressInsideThePermittedSubnetPassesAndOutsideFails() throws Exception {
		KeyPair root = TestCerts.rsa();
		KeyPair ca = TestCerts.rsa();
		X509Certificate rootCert = TestCerts.cert("Root", root.getPublic(), "Root", root.getPrivate(), 1, past, future, true);
		X509Certificate caCert = TestCerts.cert("CA", ca.getPublic(), "Root", root.getPrivate(), 2, past, future, true,
				ext(Extension.nameConstraints, true, new NameConstraints(new GeneralSubtree[] {
						new GeneralSubtree(new GeneralName(GeneralName.iPAddress, "10.0.0.0/255.0.0.0"))}, null)));
		X509Certificate inside = TestCerts.cert("Leaf", TestCerts.rsa().getPublic(), "CA", ca.getPrivate(), 3, past, future, false,
				ext(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "10.1.2.3"))));
		X509Certificate outside = TestCerts.cert("Leaf", TestCerts.rsa().getPublic(), "CA", ca.getPrivate(), 4, past, future, false,
				ext(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "11.0.0.1"))));
		// Root carries no constraints and the subject names hold no IP address, so the
		// subjectAlternativeName address alone decides the outcome.
		PKIXParameters params = params(rootCert, false);

		validate(path(inside, caCert), params);
		assertThrows(CertPathValidatorException.class, () -> validate(path(outside, caCert), params));
	}
}
