/*
 * Checks JSAFE_SymmetricCipher for DESede in CBC mode with PKCS5 padding against SunJCE. One test
 * encrypts a message with a blank key filled from raw bytes; the other decrypts two messages with
 * one key while the IV changes between them. Both split the work into update and final calls and
 * join the two outputs before comparing.
 */
package com.rsa.jsafe;

import static org.junit.Assert.assertArrayEquals;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** A DESede key of the JSAFE_* classes, as a JSAFE_SymmetricCipher caller makes it. */
public class JsafeDesedeKeyTest {

	@Test
	public void blankDesedeKeyEncryptsAsTheJdk() throws Exception {
		// The 24 ASCII bytes give DESede its three DES keys; the IV is 8 bytes, one DES block.
		byte[] key = "twenty-four byte key 3de".getBytes(StandardCharsets.US_ASCII);
		byte[] iv = "eight iv".getBytes(StandardCharsets.US_ASCII);
		// The plaintext is 27 bytes, so PKCS5 padding brings the ciphertext to 32 bytes, four
		// blocks.
		byte[] in = "plain text of twenty-nine b".getBytes(StandardCharsets.US_ASCII);
		JSAFE_SymmetricCipher cipher = JSAFE_SymmetricCipher.getInstance("DESede/CBC/PKCS5Padding", "Java");
		JSAFE_SecretKey blank = cipher.getBlankKey();
		// The key data is a single byte array that holds all 24 key bytes.
		blank.setKeyData(new byte[][] {key});
		cipher.setIV(iv, 0, iv.length);
		cipher.encryptInit(blank, null);
		byte[] head = cipher.encryptUpdate(in, 0, in.length);
		byte[] tail = cipher.encryptFinal();
		// The update output and the final output together form the whole ciphertext, which the JDK
		// returns from one doFinal.
		byte[] out = new byte[head.length + tail.length];
		System.arraycopy(head, 0, out, 0, head.length);
		System.arraycopy(tail, 0, out, head.length, tail.length);

		Cipher jdk = Cipher.getInstance("DESede/CBC/PKCS5Padding", "SunJCE");
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
		assertArrayEquals(jdk.doFinal(in), out);
	}

	@Test
	public void ivSetAfterDecryptReInitDecryptsTheNextMessage() throws Exception {
		byte[] key = "twenty-four byte key 3de".getBytes(StandardCharsets.US_ASCII);
		byte[][] ivs = {"eight iv".getBytes(StandardCharsets.US_ASCII), "other iv".getBytes(StandardCharsets.US_ASCII)};
		byte[][] in = {"plain text of twenty-nine b".getBytes(StandardCharsets.US_ASCII),
				"the second message".getBytes(StandardCharsets.US_ASCII)};
		JSAFE_SymmetricCipher cipher = JSAFE_SymmetricCipher.getInstance("DESede/CBC/PKCS5Padding", "Java");
		JSAFE_SecretKey blank = cipher.getBlankKey();
		blank.setKeyData(new byte[][] {key});
		cipher.setIV(ivs[0], 0, ivs[0].length);
		cipher.decryptInit(blank);
		for (int i = 0; i < 2; i++) {
			if (i > 0) {
				// The same key for the next message, under that message's own IV.
				cipher.decryptReInit();
				cipher.setIV(ivs[i], 0, ivs[i].length);
			}
			Cipher jdk = Cipher.getInstance("DESede/CBC/PKCS5Padding", "SunJCE");
			jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(ivs[i]));
			// Each ciphertext comes from the JDK under its own IV, so the decryption matches only
			// if the IV set on the JSAFE cipher took effect.
			byte[] encrypted = jdk.doFinal(in[i]);
			byte[] head = cipher.decryptUpdate(encrypted, 0, encrypted.length);
			byte[] tail = cipher.decryptFinal();
			byte[] out = new byte[head.length + tail.length];
			System.arraycopy(head, 0, out, 0, head.length);
			System.arraycopy(tail, 0, out, head.length, tail.length);
			assertArrayEquals(in[i], out);
		}
	}
}
