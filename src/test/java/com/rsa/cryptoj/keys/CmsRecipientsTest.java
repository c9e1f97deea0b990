/*
 * Round-trips CONTENT through the CMS encoders and decoders with recipients that do not use key
 * transport. The helpers encode with a single recipient into a byte array, then open the result
 * through its first RecipientInfo and a KeyContainer. The tests check that the content comes back,
 * that a wrong password or a changed byte is refused, and that AuthEnveloped data under AES GCM
 * and CCM verifies.
 */
package com.rsa.cryptoj.keys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Security;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import com.rsa.jsafe.cms.AuthEnvelopedDataDecoder;
import com.rsa.jsafe.cms.AuthenticatedDataDecoder;
import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.ContentType;
import com.rsa.jsafe.cms.Encoder;
import com.rsa.jsafe.cms.EnvelopedDataDecoder;
import com.rsa.jsafe.cms.KeyContainer;
import com.rsa.jsafe.cms.ParameterFactory;
import com.rsa.jsafe.cms.RecipientInfo;

/** CMS recipients other than key transport: password (enveloped and authenticated data), KEK, and AuthEnveloped AES-GCM. */
public class CmsRecipientsTest {

	static {
		// Adds the provider only when none named JsafeJCE is registered, so loading several test
		// classes does not add it twice.
		if (Security.getProvider("JsafeJCE") == null) {
			Security.addProvider(com.rsa.fips.ProviderLocator.createProvider());
		}
	}

	/**
	 * Contains the digits 1200 that the tamper step of the password test searches for.
	 */
	private static final byte[] CONTENT = "transfer 1200 yen to account 0042".getBytes(StandardCharsets.US_ASCII);
	private static final char[] PASSWORD = "Sakura-Leaf-77".toCharArray();

	private final SecurityContext context = FipsContextHolder.getContext();

	/**
	 * The content stream is closed before out is read, so whatever the encoder writes on closing
	 * is in the returned bytes.
	 */
	private static byte[] encode(Encoder encoder, ByteArrayOutputStream out, byte[] content) throws Exception {
		try (OutputStream stream = encoder.getContentOutputStream(ContentType.DATA)) {
			stream.write(content);
		}
		return out.toByteArray();
	}

	private static byte[] readAll(InputStream in) throws Exception {
		try (InputStream stream = in) {
			return stream.readAllBytes();
		}
	}

	private byte[] enveloped(RecipientInfo recipient) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// One recipient, with the content encrypted under AES-CBC with a 128-bit content key.
		return encode(new EnvelopedDataEncoder(out, null, (EnvelopedParameters) ParameterFactory.newEnvelopedDataParameters(
				new RecipientInfo[] {recipient}, "AES/CBC/PKCS5Padding", 128, null, null, null), context), out, CONTENT);
	}

	private byte[] openEnveloped(byte[] encoded, KeyContainer key) throws Exception {
		EnvelopedDataDecoder decoder = (EnvelopedDataDecoder) CmsUtil.createDecoder(new ByteArrayInputStream(encoded),
				ContentType.ENVELOPED_DATA, null, context);
		// Only the first recipient is tried, because every helper here encodes exactly one.
		decoder.decryptContentEncryptionKey(decoder.getRecipientInfos()[0], key);
		return decoder.getContentBytes();
	}

	/** The content of authenticated data opened with the password, or null when its MAC does not verify. */
	private byte[] authenticated(byte[] encoded) throws Exception {
		AuthenticatedDataDecoder decoder = (AuthenticatedDataDecoder) CmsUtil.createDecoder(new ByteArrayInputStream(encoded),
				ContentType.AUTHENTICATED_DATA, null, context);
		decoder.decryptContentEncryptionKey(decoder.getRecipientInfos()[0], new KeyContainer(PASSWORD));
		// The content is read to its end before verify is called, so verify runs after the whole
		// content has passed through.
		byte[] content = readAll(decoder.getContentInputStream());
		return decoder.verify() ? content : null;
	}

	@Test
	public void passwordRecipientOpensEnvelopedAndAuthenticatedData() throws Exception {
		byte[] enveloped = enveloped(new PasswordRecipientInfoImpl(PASSWORD, "PBKDF2withSHA256", 2048));
		assertArrayEquals(CONTENT, openEnveloped(enveloped, new KeyContainer(PASSWORD)));
		// A different password must make opening throw CMSException rather than return other
		// bytes.
		assertThrows(CMSException.class, () -> openEnveloped(enveloped, new KeyContainer("wrong".toCharArray())));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] authenticated = encode(new AuthDataEncoder(out, null, new AuthDataParams(new RecipientInfo[] {
				new PasswordRecipientInfoImpl(PASSWORD, "PBKDF2withSHA256", 2048)}, "HmacSHA256", 256, null, null, null, null),
				context), out, CONTENT);
		assertArrayEquals(CONTENT, authenticated(authenticated));
		// ISO-8859-1 maps each byte to one char, so indexOf gives the byte offset of the
		// unencrypted content; XOR 1 turns '1' (0x31) into '0' (0x30), which changes one content
		// byte and no length.
		authenticated[new String(authenticated, StandardCharsets.ISO_8859_1).indexOf("1200")] ^= 1;
		// The changed data still decodes, but verify now fails, so authenticated returns null.
		assertNull(authenticated(authenticated));
	}

	@Test
	public void kekRecipientOpensEnvelopedData() throws Exception {
		// A 16-byte key, so the key-encryption key is AES-128.
		SecretKeySpec kek = new SecretKeySpec(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, "AES");
		byte[] enveloped = enveloped(new KekRecipientInfoImpl(new byte[] {7, 7}, kek));
		// Opening with the same KEK must give back CONTENT.
		assertArrayEquals(CONTENT, openEnveloped(enveloped, new KeyContainer(kek)));
	}

	/** AuthEnveloped data under a password recipient and the given AEAD cipher, opened again: its content, once the tag verifies. */
	private byte[] authEnvelopedRoundTrip(String transformation) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] encoded = encode(new AuthEnvelopedEncoder(out, null, new AuthEnvelopedParameters(new RecipientInfo[] {
				new PasswordRecipientInfoImpl(PASSWORD, "PBKDF2withSHA256", 2048)}, transformation, 128, null, null, null, null),
				context), out, CONTENT);
		AuthEnvelopedDataDecoder decoder = (AuthEnvelopedDataDecoder) CmsUtil.createDecoder(new ByteArrayInputStream(encoded),
				ContentType.AUTH_ENVELOPED_DATA, null, context);
		decoder.decryptContentEncryptionKey(decoder.getRecipientInfos()[0], new KeyContainer(PASSWORD));
		byte[] content = readAll(decoder.getContentInputStream());
		// The tag is checked only after all content is read; a failed check fails the calling test
		// here rather than returning.
		assertTrue(decoder.verify());
		return content;
	}

	@Test
	public void authEnvelopedGcmOpens() throws Exception {
		// The round trip under AES-GCM.
		assertArrayEquals(CONTENT, authEnvelopedRoundTrip("AES/GCM/NoPadding"));
	}

	@Test
	public void authEnvelopedCcmOpens() throws Exception {
		// The same round trip under AES-CCM.
		assertArrayEquals(CONTENT, authEnvelopedRoundTrip("AES/CCM/NoPadding"));
	}
}
