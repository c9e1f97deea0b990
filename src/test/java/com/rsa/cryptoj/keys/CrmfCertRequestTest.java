/*
 * Encodes CRMF certificate requests and parses them back from their bytes, so every check runs
 * against the decoder's view. A signature proof of possession is validated and must fail after the
 * sender inside it is altered, a MAC proof is checked against right and wrong shared secrets, and
 * validity dates must be written with explicit tags and read back unchanged. The JsafeJCE provider
 * is registered once before any test.
 */
package com.rsa.cryptoj.keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.junit.Test;

import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.ValidationFailedException;
import com.rsa.jsafe.cert.crmf.CRMFParameterSpec;
import com.rsa.jsafe.cert.crmf.CRMFProofGenerationParams;
import com.rsa.jsafe.cert.crmf.CertTemplateSpec;
import com.rsa.jsafe.cert.crmf.POPSigningKeySpec;
import com.rsa.jsafe.cert.crmf.ValidateSignKeyParams;

/** CRMF certificate requests read back from their own encoding, their proof of possession checked. */
public class CrmfCertRequestTest {

	static {
		if (Security.getProvider("JsafeJCE") == null) {
			Security.addProvider(com.rsa.fips.ProviderLocator.createProvider());
		}
	}

	private final SecurityContext context = FipsContextHolder.getContext();

	/**
	 * 256-bit EC keys, signed with SHA256withECDSA in every test.
	 */
	private static KeyPair ecKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		return generator.generateKeyPair();
	}

	private static CertTemplateSpec template(KeyPair keys, X500Principal subject) {
		CertTemplateSpec template = new CertTemplateSpec();
		template.setSubject(subject);
		template.setPublicKey(keys.getPublic());
		return template;
	}

	/**
	 * Request id 5 and the public key must survive the round trip; the parsed copy, not the
	 * request built here, is returned.
	 */
	private CrmfCertRequest readBack(KeyPair keys, CertTemplateSpec template, POPSigningKeySpec pop, char[] secret) throws Exception {
		CrmfCertRequest request = new CrmfCertRequest(context, new CRMFParameterSpec(BigInteger.valueOf(5), template, pop, null, null),
				new CRMFProofGenerationParams(keys.getPrivate(), secret, null));
		CrmfCertRequest read = new CrmfCertRequest(context, ByteBuffer.wrap(request.getEncoded()));
		assertEquals(BigInteger.valueOf(5), read.getCertReqId());
		assertEquals(keys.getPublic(), read.getSubjectPublicKey());
		return read;
	}

	@Test
	public void requestIsReadBackAndItsProofOfPossessionVerifies() throws Exception {
		KeyPair keys = ecKeys();
		X500Principal subject = new X500Principal("CN=Meter 4471,O=Test");
		CrmfCertRequest signed = readBack(keys, template(keys, subject), new POPSigningKeySpec("SHA256withECDSA"), null);
		assertEquals(subject, signed.getSubject());
		// Throws if the signature proof does not verify against the request's public key.
		signed.validateRequest();
	}

	private static String hex(String text) {
		// Hex of the ASCII text, to find encoded time strings in the request's hex.
		return new BigInteger(1, text.getBytes(StandardCharsets.US_ASCII)).toString(16);
	}

	@Test
	public void validityIsWrittenAsRfc4211SaysAndReadBack() throws Exception {
		KeyPair keys = ecKeys();
		Date notBefore = new Date(1767225600000L);
		Date notAfter = new Date(2556144000000L);
		CertTemplateSpec template = template(keys, new X500Principal("CN=Meter 4471,O=Test"));
		// notBefore falls before 2050 and notAfter after it, so one is encoded as UTCTime and the
		// other as GeneralizedTime, as the expected hex shows.
		template.setValidity(notBefore, notAfter);
		CrmfCertRequest read = readBack(keys, template, new POPSigningKeySpec("SHA256withECDSA"), null);
		CertTemplateSpec readTemplate = ((CRMFParameterSpec) read.getParameters()).getCertTemplate();
		assertEquals(notBefore, readTemplate.getNotBefore());
		// Lengths in the expected hex: UTCTime has 13 chars so [0] holds 2+13=15 (0f),
		// GeneralizedTime has 15 so [1] holds 17 (11), and [4] holds (2+15)+(2+17)=36 (24).
		assertEquals(notAfter, readTemplate.getNotAfter());
		// validity [4] { notBefore [0] UTCTime, notAfter [1] GeneralizedTime }: a tag on the Time CHOICE is explicit.
		assertTrue(new BigInteger(1, read.getEncoded()).toString(16).contains("a424a00f170d" + hex("260101000000Z") + "a111180f"
				+ hex("20510101000000Z")));
	}

	static GeneralName generalName(int tag, byte[] value) {
		// Tag byte, one length byte, then the value; longer values would need a multi-byte length
		// this helper does not write.
		return new GeneralName(ByteBuffer.allocate(value.length + 2).put((byte) tag).put((byte) value.length).put(value).array());
	}

	@Test
	public void proofNamingItsSenderIsValidatedAndReadBackAndAChangedSenderFails() throws Exception {
		KeyPair keys = ecKeys();
		// an rfc822Name [1] and a directoryName [4], whose tag is explicit
		for (GeneralName sender : new GeneralName[] {generalName(0x81, "sender@example.org".getBytes(StandardCharsets.US_ASCII)),
				generalName(0xa4, new X500Principal("CN=Some sender,O=Some Org").getEncoded())}) {
			// The subject is null and the proof names the sender.
			CrmfCertRequest read = readBack(keys, template(keys, null), new POPSigningKeySpec("SHA256withECDSA", sender), null);
			read.validateRequest();
			// The sender must come back equal from the parsed proof.
			assertEquals(sender, ((POPSigningKeySpec) ((CRMFParameterSpec) read.getParameters()).getPOP()).getSender());

			// Both senders contain the word "sender"; the swap keeps the length, so the request
			// still parses but its signed bytes change.
			String changed = new String(read.getEncoded(), StandardCharsets.ISO_8859_1).replace("sender", "sendex");
			CrmfCertRequest forged = new CrmfCertRequest(context, ByteBuffer.wrap(changed.getBytes(StandardCharsets.ISO_8859_1)));
			// The altered sender no longer matches the signature, so validation must fail.
			assertThrows(ValidationFailedException.class, forged::validateRequest);
		}
	}

	@Test
	public void macProofIsCheckedAgainstTheSharedSecret() throws Exception {
		// With no subject the proof of possession carries a MAC over the public key.
		KeyPair keys = ecKeys();
		// The proof is a PBMHmacSHA1 MAC keyed by the shared secret.
		CrmfCertRequest read = readBack(keys, template(keys, null), new POPSigningKeySpec("SHA256withECDSA", "PBMHmacSHA1", null, 1000),
				"Onsen-Key-19".toCharArray());
		assertNull(read.getSubject());
		read.validateRequest(new ValidateSignKeyParams("Onsen-Key-19".toCharArray()));
		// A different secret yields a different MAC, so validation must fail.
		assertThrows(ValidationFailedException.class, () -> read.validateRequest(new ValidateSignKeyParams("Onsen-Key-20".toCharArray())));
	}
}
