/*
 * Round-trips CMS structures through the library's encoders and CmsUtil decoders: signed data is
 * verified and rejected once a content byte changes, enveloped data opens only with the
 * recipient's key, and a TSTInfo is encoded, signed, verified and read field by field. The sign
 * and verify helpers are shared by the signed-data and time-stamp tests. All encoders and decoders
 * use the same FIPS security context.
 */
package com.rsa.cryptoj.keys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.junit.Test;

import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.X509ExtensionSpec;
import com.rsa.jsafe.cms.Accuracy;
import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.ContentType;
import com.rsa.jsafe.cms.EnvelopedDataDecoder;
import com.rsa.jsafe.cms.KeyContainer;
import com.rsa.jsafe.cms.ParameterFactory;
import com.rsa.jsafe.cms.RecipientInfo;
import com.rsa.jsafe.cms.SignedDataDecoder;
import com.rsa.jsafe.cms.SignerInfo;
import com.rsa.jsafe.cms.TimeStampInfo;
import com.rsa.jsafe.cms.TimeStampTokenDecoder;

/** CMS signed data, enveloped data and time-stamp tokens, encoded and decoded by the library. */
public class CmsUtilTest {

	static {
		if (Security.getProvider("JsafeJCE") == null) {
			Security.addProvider(com.rsa.fips.ProviderLocator.createProvider());
		}
	}

	private static final byte[] CONTENT = "one-time password seed".getBytes(StandardCharsets.US_ASCII);
	/**
	 * A fixed instant, so the generation time read back can be compared exactly.
	 */
	private static final Date TIME = new Date(1700000000000L);
	/**
	 * DER bytes of the TSA's name, used both to build its GeneralName and in the expected hex at
	 * the end of the token test.
	 */
	private static final byte[] TSA_NAME = new X500Principal("CN=Stamp Unit,O=Test").getEncoded();

	private final SecurityContext context = FipsContextHolder.getContext();

	/**
	 * Issuer equals subject and the certificate is signed with its own private key, so the
	 * certificate alone lets a verifier check the signature.
	 */
	private static X509Certificate selfSigned(KeyPair keys, String name) throws Exception {
		Date now = new Date();
		return TestCerts.cert(name, keys.getPublic(), name, keys.getPrivate(), 5,
				new Date(now.getTime() - TestCerts.DAY), new Date(now.getTime() + TestCerts.DAY), false);
	}

	byte[] sign(KeyPair keys, X509Certificate cert, ContentType type, byte[] content) throws Exception {
		CertStore certs = CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(Collections.singletonList(cert)), "JsafeJCE");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// One SHA256 signer; the store passed in puts the signer's certificate into the output.
		SignedDataEncoder encoder = new SignedDataEncoder(out, null, new SignedDataParameters(new SignerInfo[] {
				new SigningSignerInfo(keys.getPrivate(), cert, "SHA256", null, null)}, certs, null), context);
		// Closing the content stream finishes the encoding, so out is read only after the try
		// block.
		try (OutputStream stream = encoder.getContentOutputStream(type)) {
			stream.write(content);
		}
		return out.toByteArray();
	}

	/** Reads the content of signed data, then verifies its signer against the store; the content goes to out. */
	boolean verify(byte[] signed, CertStore store, ByteArrayOutputStream out) throws Exception {
		// The caller's type is fixed to SIGNED_DATA, so the result can be cast to
		// SignedDataDecoder.
		SignedDataDecoder decoder = (SignedDataDecoder) CmsUtil.createDecoder(new ByteArrayInputStream(signed),
				ContentType.SIGNED_DATA, null, context);
		try (InputStream content = decoder.getContentInputStream()) {
			CmsUtil.copyStream(content, out);
		}
		// Only the first signer is checked; sign always writes exactly one.
		return decoder.verify(decoder.getSignerInfos()[0], store);
	}

	@Test
	public void signedDataVerifiesAndFailsOnChangedContent() throws Exception {
		KeyPair keys = TestCerts.rsa();
		X509Certificate cert = selfSigned(keys, "Signer");
		CertStore store = CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(Collections.singletonList(cert)), "JsafeJCE");
		byte[] signed = sign(keys, cert, ContentType.DATA, CONTENT);

		ByteArrayOutputStream content = new ByteArrayOutputStream();
		assertTrue(verify(signed, store, content));
		assertArrayEquals(CONTENT, content.toByteArray());
		// ISO-8859-1 maps each byte to one char, so the index found in the string is the byte
		// offset of the content in the encoding.
		String text = new String(signed, StandardCharsets.ISO_8859_1);
		// Flipping the low bit of the first content byte breaks the digest; verify then throws
		// CMSException rather than returning false.
		signed[text.indexOf(new String(CONTENT, StandardCharsets.ISO_8859_1))] ^= 1;
		assertThrows(CMSException.class, () -> verify(signed, store, new ByteArrayOutputStream()));
	}

	@Test
	public void envelopedDataOpensWithTheRecipientsKeyOnly() throws Exception {
		KeyPair keys = TestCerts.rsa();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The content key is wrapped with RSA-OAEP for the public key in the recipient's
		// certificate, and the content is encrypted with 128-bit AES-CBC.
		RecipientInfo recipient = new KeyTransRecipientInfoImpl(selfSigned(keys, "Recipient"),
				"RSA/ECB/OAEPWithSHA256AndMGF1Padding", null);
		EnvelopedDataEncoder encoder = new EnvelopedDataEncoder(out, null, (EnvelopedParameters) ParameterFactory
				.newEnvelopedDataParameters(new RecipientInfo[] {recipient}, "AES/CBC/PKCS5Padding", 128, null, null, null), context);
		try (OutputStream stream = encoder.getContentOutputStream(ContentType.DATA)) {
			stream.write(CONTENT);
		}

		EnvelopedDataDecoder decoder = (EnvelopedDataDecoder) CmsUtil.createDecoder(
				new ByteArrayInputStream(out.toByteArray()), ContentType.ENVELOPED_DATA, null, context);
		// The content key must be unwrapped with the recipient's private key before
		// getContentBytes can decrypt.
		decoder.decryptContentEncryptionKey(decoder.getRecipientInfos()[0], new KeyContainer(keys.getPrivate(), null));
		assertArrayEquals(CONTENT, decoder.getContentBytes());

		// A fresh decoder is needed because the first one has consumed its stream.
		EnvelopedDataDecoder other = (EnvelopedDataDecoder) CmsUtil.createDecoder(
				new ByteArrayInputStream(out.toByteArray()), ContentType.ENVELOPED_DATA, null, context);
		// The private key of an unrelated key pair cannot unwrap the content key, so decryption
		// fails with CMSException.
		KeyContainer wrongKey = new KeyContainer(TestCerts.rsa().getPrivate(), null);
		assertThrows(CMSException.class, () -> other.decryptContentEncryptionKey(other.getRecipientInfos()[0], wrongKey));
	}

	private static GeneralName tsaName() {
		// 0xa4 is directoryName [4] as a constructed tag; generalName writes a single length byte,
		// so TSA_NAME must stay under 128 bytes.
		return CrmfCertRequestTest.generalName(0xa4, TSA_NAME);
	}

	/** A TSTInfo with the given serial over the SHA-256 imprint of CONTENT, at TIME, naming its TSA, with one extension. */
	static byte[] tstInfo(BigInteger serial) throws Exception {
		X509ExtensionSpec extensions = new X509ExtensionSpec();
		// The single extension, whose encoding ends the expected hex in the token test.
		extensions.setInhibitAnyPolicy(3);
		ByteArrayOutputStream tstInfo = new ByteArrayOutputStream();
		// Policy, SHA-256 imprint of CONTENT, serial, TIME, an accuracy whose millis part is 500,
		// ordering on, nonce 7 and the TSA name; each is asserted after reading back.
		TimeStampEncoder encoder = new TimeStampEncoder(tstInfo, null, new TimeStampParameters("1.2.3.4.5", "SHA256",
				MessageDigest.getInstance("SHA-256").digest(CONTENT), serial, TIME, new Accuracy(1, 500, 0), true,
				BigInteger.valueOf(7), tsaName(), extensions), FipsContextHolder.getContext());
		// Nothing is written: the TSTInfo comes from the parameters alone and is complete once the
		// stream closes.
		encoder.getContentOutputStream(ContentType.TIMESTAMP_INFO).close();
		return tstInfo.toByteArray();
	}

	@Test
	public void signedTimeStampTokenIsRead() throws Exception {
		KeyPair keys = TestCerts.rsa();
		X509Certificate cert = selfSigned(keys, "TSA");
		// The TSTInfo is carried as the eContent of signed data typed TIMESTAMP_INFO.
		byte[] token = sign(keys, cert, ContentType.TIMESTAMP_INFO, tstInfo(BigInteger.valueOf(42)));

		ByteArrayOutputStream content = new ByteArrayOutputStream();
		assertTrue(verify(token, CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(Collections.singletonList(cert)), "JsafeJCE"), content));
		// The content released by verify is decoded again, this time as a TSTInfo.
		TimeStampInfo info = ((TimeStampTokenDecoder) CmsUtil.createDecoder(new ByteArrayInputStream(content.toByteArray()),
				ContentType.TIMESTAMP_INFO, null, context)).getTimeStampInfo();
		assertEquals("1.2.3.4.5", info.getPolicyId());
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(CONTENT), info.getDigestValue());
		assertEquals(BigInteger.valueOf(42), info.getSerialNumber());
		assertEquals(TIME, info.getGenerationTime());
		assertEquals(500, info.getAccuracy().getMillis());
		assertTrue(info.getOrdering());
		assertEquals(BigInteger.valueOf(7), info.getNonce());
		assertEquals(tsaName(), info.getAuthorityName());
		// tsa [0] { [4] { Name } } and extensions [1] IMPLICIT, as RFC 3161 writes them
		String hex = new BigInteger(1, content.toByteArray()).toString(16);
		// toString(16) drops leading zero nibbles only at the start of the number, so the tail
		// keeps every byte; [0] holds the 2-byte [4] header plus the name, so a 40-byte name gives
		// a028a428 followed by the name.
		assertTrue(hex.endsWith(String.format("a0%02xa4%02x%sa10c300a0603551d360403020103", TSA_NAME.length + 2, TSA_NAME.length,
				new BigInteger(1, TSA_NAME).toString(16))));
	}
}
