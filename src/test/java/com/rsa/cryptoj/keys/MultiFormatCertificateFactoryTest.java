/*
 * Builds a self-signed certificate byte by byte with a small DER encoder and signs it through the
 * JDK, and builds a CRL with CrlBuilder; both are then read back through JsafeJCE's X.509
 * CertificateFactory. The certificate test checks its fields, a byte-exact encoding, PEM input,
 * verification of a batch signature through the certificate, and that one flipped signature byte
 * makes verify throw. The CRL test checks the issuer, thisUpdate and the revoked entries,
 * cross-checks against the JDK factory, and repeats the flipped-byte failure. Both tests sign and
 * verify with the one RSA key pair that install makes.
 */
package com.rsa.cryptoj.keys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.junit.BeforeClass;
import org.junit.Test;

import com.rsa.fips.ProviderLocator;
import com.rsa.jsafe.cert.IssuerInformation;
import com.rsa.jsafe.cert.Version;
import com.rsa.jsafe.crl.CRLCreationParameterSpec;
import com.rsa.jsafe.crl.RevokedCertificate;

/** Certificates and CRLs through CertificateFactory "X.509" of "JsafeJCE", as the sdtid import reads its batch certificate. */
public class MultiFormatCertificateFactoryTest {

	private static final X500Principal ISSUER = new X500Principal("CN=Batch Signer, O=Test");
	private static final byte[] BATCH = "TKNHeader records".getBytes(StandardCharsets.US_ASCII);
	/**
	 * Set once in install and used by both tests, so the tests rely on install having run first.
	 */
	private static KeyPair ca;

	@BeforeClass
	public static void install() throws Exception {
		if (Security.getProvider("JsafeJCE") == null) {
			Security.addProvider(ProviderLocator.createProvider());
		}
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		ca = generator.generateKeyPair();
	}

	/**
	 * Joins parts into one content, then writes the tag, the length and the content. Lengths below
	 * 0x80 take a single byte; longer ones are written as 0x82 followed by two big-endian bytes,
	 * which holds up to 65535. For example, 300 bytes of content give 0x82 0x01 0x2C, and a call
	 * with no parts gives a zero length byte.
	 */
	private static byte[] tlv(int tag, byte[]... parts) {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			content.write(part, 0, part.length);
		}
		int n = content.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		out.write(n < 0x80 ? new byte[] {(byte) n} : new byte[] {(byte) 0x82, (byte) (n >> 8), (byte) n}, 0, n < 0x80 ? 1 : 3);
		out.write(content.toByteArray(), 0, n);
		return out.toByteArray();
	}

	/** A self-signed X.509 v1 certificate with SHA1withRSA, signed by the JDK. */
	private static byte[] certificate(BigInteger serial) throws Exception {
		// The algorithm sequence is used twice: inside the to-be-signed part and again beside the
		// signature, as X.509 lays it out.
		byte[] sha1WithRsa = tlv(0x30, tlv(0x06, new byte[] {0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 1, 1, 5}), tlv(0x05));
		byte[] validity = tlv(0x30, tlv(0x17, "230101000000Z".getBytes(StandardCharsets.US_ASCII)),
				tlv(0x17, "330101000000Z".getBytes(StandardCharsets.US_ASCII)));
		// The to-be-signed sequence holds, in order, the serial, the algorithm, the issuer, the
		// validity, the subject and the public key, with no version field. Because the subject
		// equals the issuer and the key is ca's own, the result verifies with ca.getPublic().
		// serial.toByteArray() gives minimal two's-complement bytes, so 1234567 becomes 0x12 0xD6
		// 0x87.
		byte[] tbs = tlv(0x30, tlv(0x02, serial.toByteArray()), sha1WithRsa, ISSUER.getEncoded(), validity, ISSUER.getEncoded(),
				ca.getPublic().getEncoded());
		Signature jdk = Signature.getInstance("SHA1withRSA");
		jdk.initSign(ca.getPrivate());
		jdk.update(tbs);
		// The single zero byte ahead of the signature is the unused-bits count of the bit string
		// that carries it.
		return tlv(0x30, tbs, sha1WithRsa, tlv(0x03, new byte[1], jdk.sign()));
	}

	@Test
	public void certificateParsesAndVerifiesAsTheSdtidImportAsks() throws Exception {
		byte[] der = certificate(BigInteger.valueOf(1234567));
		CertificateFactory factory = CertificateFactory.getInstance("X.509", "JsafeJCE");
		X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der));
		assertEquals(ISSUER, cert.getSubjectX500Principal());
		assertEquals(BigInteger.valueOf(1234567), cert.getSerialNumber());
		// The factory's encoding must equal the input byte for byte, not a re-encoded form.
		assertArrayEquals(der, cert.getEncoded());
		cert.verify(ca.getPublic());
		// The MIME encoder breaks the Base64 into 76-character lines. The factory must accept this
		// armored text and return a certificate equal to the one parsed from the DER bytes.
		String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END CERTIFICATE-----\n";
		assertEquals(cert, factory.generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII))));

		// TokenImporter checks the batch signature with the certificate.
		Signature jdk = Signature.getInstance("SHA1withRSA");
		jdk.initSign(ca.getPrivate());
		jdk.update(BATCH);
		byte[] batchSignature = jdk.sign();
		Signature signature = Signature.getInstance("SHA1withRSA", "JsafeJCE");
		// initVerify(cert) takes the public key out of the parsed certificate, which is how the
		// batch check relies on the factory's output.
		signature.initVerify(cert);
		signature.update(BATCH);
		assertTrue(signature.verify(batchSignature));
		signature.initVerify(cert);
		// Dropping the last byte of BATCH must make the same signature fail; the initVerify just
		// before it restarts the verifier.
		signature.update(Arrays.copyOf(BATCH, BATCH.length - 1));
		assertFalse(signature.verify(batchSignature));

		byte[] tampered = der.clone();
		// The last byte lies inside the signature value, so the factory still parses the
		// certificate and the failure has to come from verify.
		tampered[tampered.length - 1] ^= 1;
		X509Certificate bad = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(tampered));
		assertThrows(SignatureException.class, () -> bad.verify(ca.getPublic()));
	}

	@Test
	public void crlParsesVerifiesAndGivesItsRevokedEntry() throws Exception {
		// The revocation time is 100000 ms (100 s) before the thisUpdate value passed below.
		Date revoked = new Date(1700000000000L);
		// The CRL is signed with ca's private key using SHA1withRSA under ISSUER, so it verifies
		// with the same public key as the certificate. Serial 77 is its only revoked entry.
		X509CRL built = new CrlBuilder(FipsContextHolder.getContext(), new NoValidationCrlRules(), new SecureRandom())
				.build(new IssuerInformation(ISSUER, null, ca.getPrivate(), "SHA1withRSA"),
						new CRLCreationParameterSpec(Version.V2, new Date(1700000100000L), new Date(1800000000000L),
								Arrays.asList(new RevokedCertificate(BigInteger.valueOf(77), revoked, null)), null));
		byte[] der = built.getEncoded();
		CertificateFactory factory = CertificateFactory.getInstance("X.509", "JsafeJCE");
		X509CRL crl = (X509CRL) factory.generateCRL(new ByteArrayInputStream(der));
		crl.verify(ca.getPublic());
		assertEquals(ISSUER, crl.getIssuerX500Principal());
		assertEquals(new Date(1700000100000L), crl.getThisUpdate());
		assertEquals(revoked, crl.getRevokedCertificate(BigInteger.valueOf(77)).getRevocationDate());
		// Serial 78 is not in the list, so the lookup must return null rather than throw.
		assertNull(crl.getRevokedCertificate(BigInteger.valueOf(78)));
		// The JDK reads and verifies the same CRL.
		X509CRL jdk = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(der));
		// The JDK verifying and reading the same bytes shows that CrlBuilder's encoding is not
		// read only by JsafeJCE.
		jdk.verify(ca.getPublic());
		assertEquals(revoked, jdk.getRevokedCertificate(BigInteger.valueOf(77)).getRevocationDate());

		// der is changed in place only after both factories have parsed it. The last byte is in
		// the signature, so parsing still succeeds and verify throws.
		der[der.length - 1] ^= 1;
		X509CRL bad = (X509CRL) factory.generateCRL(new ByteArrayInputStream(der));
		assertThrows(SignatureException.class, () -> bad.verify(ca.getPublic()));
	}
}
