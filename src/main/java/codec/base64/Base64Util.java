package codec.base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class Base64Util {

	/**
	 * Built once and shared by every call. The decode methods only read its tables.
	 */
	private static final Base64Decoder decoder = new Base64Decoder();

	/**
	 * Decodes a base64-encoded String to an array of octets
	 * 
	 * @param base64encoded String to decode
	 * @return decoded bytes
	 */
	public static byte[] decode(String base64encoded) {
		// This is only a capacity hint of 3 bytes per 4 chars, so 8 chars give 6. Padding or
		// whitespace makes the real output shorter, and ByteArrayOutputStream grows if needed.
		int estimatedSize = (base64encoded.length() / 4) * 3;

		ByteArrayOutputStream tempOutputStream = new ByteArrayOutputStream(estimatedSize);
		try {
			decoder.decode(base64encoded, tempOutputStream);
		} catch (IOException e) {
			// Rethrown unchecked, so callers need no throws clause.
			throw new RuntimeException("exception decoding base64 string: " + e);
		}
		return tempOutputStream.toByteArray();
	}

	/**
	 * Decodes a base64-encoded array of bytes to an array of octets
	 * 
	 * @param base64encoded bytes to decode
	 * @return decoded bytes
	 */
	public static byte[] decode(byte[] base64encoded) {
		int estimatedSize = (base64encoded.length / 4) * 3;

		ByteArrayOutputStream tempOutputStream = new ByteArrayOutputStream(estimatedSize);
		try {
			decoder.decode(base64encoded, base64encoded.length, tempOutputStream);
		} catch (IOException e) {
			throw new RuntimeException("exception decoding base64 string: " + e);
		}
		return tempOutputStream.toByteArray();
	}
}
