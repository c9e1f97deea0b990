/*
 * Drives JSAFE_SecretKey and JSAFE_Recode through the call sequences shown and checks their output
 * against standard JCA PBKDF2 and Base64 results. It also checks the exceptions raised for unknown
 * algorithm names and for a zero key size.
 */
package com.rsa.jsafe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.Test;

/** The JSAFE_* calls the SDK makes, in the order it makes them. */
public class JsafeApiTest {

	@Test
	public void secretKeyDerivesPbkdf2AsTheCtfKeyDeriverAsks() throws Exception {
		char[] password = "pad48-id-and-salt".toCharArray();
		byte[] salt = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
		// The reference below uses 1000 iterations to match the -1000 in this name. Password and
		// salt are set before generateInit and generate, which is the order exercised here, and
		// 256 bits means 32 bytes.
		JSAFE_SecretKey key = JSAFE_SecretKey.getInstance("PBKDF2/SHA256/PKCS5V2PBE-1000", "Java");
		key.setPassword(password, 0, password.length);
		key.setSalt(salt, 0, salt.length);
		key.generateInit(new int[] {256}, null);
		key.generate();
		byte[] expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
				.generateSecret(new PBEKeySpec(password, salt, 1000, 256)).getEncoded();
		// The derived bytes are the first element of getKeyData(). clearSensitiveData then runs
		// once the comparison is done.
		assertArrayEquals(expected, key.getKeyData()[0]);
		key.clearSensitiveData();
	}

	@Test
	public void recodeDecodesBase64AsTheCtfReaderAsks() throws Exception {
		// 291 bytes is 97 groups of three, so the text is 388 Base64 characters with no padding; i
		// * 7 wraps modulo 256.
		byte[] data = new byte[291];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7);
		}
		String text = Base64.getEncoder().encodeToString(data);
		JSAFE_Recode recode = JSAFE_Recode.getInstance("Base64-0", "Java");
		recode.decodeInit();
		// getOutputBufferSize sizes the buffer from the input length, which can exceed the decoded
		// size. The counts returned by decodeUpdate and decodeFinal add up to n, and only the
		// first n bytes are compared.
		byte[] out = new byte[recode.getOutputBufferSize(text.length())];
		int n = recode.decodeUpdate(text.getBytes(StandardCharsets.UTF_8), 0, text.length(), out, 0);
		n += recode.decodeFinal(out, n);
		assertArrayEquals(data, Arrays.copyOf(out, n));
	}

	@Test
	public void unknownNamesAndBadSizesFailAsTheCallersExpect() throws Exception {
		assertThrows(JSAFE_UnimplementedException.class, () -> JSAFE_Recode.getInstance("Hex", "Java"));
		assertThrows(JSAFE_UnimplementedException.class, () -> JSAFE_SecretKey.getInstance("PBKDF9/SHA256", "Java"));
		JSAFE_SecretKey key = JSAFE_SecretKey.getInstance("PBKDF2/SHA256/PKCS5V2PBE-1000", "Java");
		// A requested key size of 0 bits must be refused at generateInit.
		assertThrows(JSAFE_InvalidParameterException.class, () -> key.generateInit(new int[] {0}, null));
	}
}
