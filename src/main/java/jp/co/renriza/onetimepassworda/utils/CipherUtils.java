/*
 * Encrypts and decrypts application data with AES/ECB/PKCS5Padding under three keys: a database
 * key derived from a 32-character session string, a TS-info key, and an init-parameter key, the
 * last two coming from native methods. The database and TS keys are cached on the application
 * object reached through the static context, so initContext must run before any method that casts
 * it. When no key is cached, encrypt, decrypt and decryptTsInfo generate one for that single call
 * and clear it again in finally. Ciphertext travels as lowercase hex, except in decryptTsInfo,
 * which takes Base64, and checkCipherKey confirms the derived database key by decrypting a stored
 * value.
 */
package jp.co.renriza.onetimepassworda.utils;

import android.content.Context;
import android.util.Base64;

import app.errors.OtpUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import jp.co.renriza.onetimepassworda.MyApplication;
import jp.co.renriza.onetimepassworda.common.OtpException;

public class CipherUtils {

	protected CipherUtils() {
	}

	/**
	 * Every key-cache method casts this to MyApplication, so it must hold the application object
	 * set by initContext; after deleteContext those calls fail with NullPointerException.
	 */
	private static Context context = null;

	public static void initContext(Context contextArg) {
		context = contextArg;
	}

	public static void deleteContext() {
		context = null;
	}

	public static native byte[] getByteDataForCheckCipherKey();

	public static native byte[] getInitParamCipherKey();

	public static native byte[] getTsInfoCipherKey();

	/**
	 * Returns null unless the session string is exactly 32 characters and its MD5 digest exactly
	 * 16 bytes; otherwise the digest bytes are reordered into a 16-byte AES key.
	 */
	public static byte[] generateCipherKey() {
		StringBuilder builder = new StringBuilder();

		// A null string is appended as the four characters "null", so the length check below
		// rejects it rather than failing here.
		builder.append(AppSessionUtils.getString01());
		if (builder.length() != 32) {
			return null;
		}

		byte[] digestBase = hash(builder.toString());
		if (digestBase == null || digestBase.length != 16) {
			return null;
		}
		byte[] digest = new byte[digestBase.length];

		// ハッシュ値のバイト順を入れ替えて鍵とする
		digest[0] = digestBase[0];
		// Even-indexed digest bytes fill positions 0 to 7 in ascending order and odd-indexed bytes
		// fill 8 to 15 in descending order, e.g. digestBase[15] lands at 8 and digestBase[1] at
		// 15.
		digest[1] = digestBase[2];
		digest[2] = digestBase[4];
		digest[3] = digestBase[6];
		digest[4] = digestBase[8];
		digest[5] = digestBase[10];
		digest[6] = digestBase[12];
		digest[7] = digestBase[14];
		digest[8] = digestBase[15];
		digest[9] = digestBase[13];
		digest[10] = digestBase[11];
		digest[11] = digestBase[9];
		digest[12] = digestBase[7];
		digest[13] = digestBase[5];
		digest[14] = digestBase[3];
		digest[15] = digestBase[1];

		return digest;
	}

	/**
	 * A null native key becomes OtpException, so null is never cached as the TS key.
	 */
	public static void preGenerateTsInfoCipherKey() throws OtpException {
		byte[] cipherKey = getTsInfoCipherKey();
		if (cipherKey == null) {
			throw new OtpException();
		}

		((MyApplication) context).setTsCipherKey(cipherKey);
	}

	/**
	 * Same pattern for the database key: generation failure throws instead of caching null.
	 */
	public static void preGenerateCipherKey() throws OtpException {
		byte[] cipherKey = generateCipherKey();
		if (cipherKey == null) {
			throw new OtpException();
		}

		((MyApplication) context).setDbCipherKey(cipherKey);
	}

	public static void clearTsInfoCipherKey() {
		((MyApplication) context).clearTsCipherKey();
	}

	public static void clearCipherKey() {
		((MyApplication) context).clearDbCipherKey();
	}

	/**
	 * Returns the MD5 digest of the UTF-8 bytes, or null if the algorithm or encoding is
	 * unavailable, which generateCipherKey treats as failure.
	 */
	private static byte[] hash(String targetStr) {
		MessageDigest digestInstance;
		byte[] target;
		try {
			digestInstance = MessageDigest.getInstance("MD5");
			digestInstance.reset();
			target = targetStr.getBytes("UTF-8");
			digestInstance.update(target);
		} catch (NoSuchAlgorithmException e) {
			return null;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		return digestInstance.digest();
	}

	/**
	 * Output is two hex characters per cipher byte, and PKCS5 padding rounds up to whole 16-byte
	 * blocks, e.g. 5 input bytes give 16 cipher bytes and 32 characters, while 16 input bytes give
	 * 32 cipher bytes.
	 */
	public static String encrypt(byte[] data) throws OtpException {
		String encrypted = "";
		// 暗号鍵未設定の場合は、生成して設定
		byte[] cipherKey = ((MyApplication) context).getDbCipherKey();
		// Records whether this call created the key, so finally clears only a key generated here
		// and leaves a key the caller cached in place.
		boolean isClearCipherKey = false;
		if (cipherKey == null || cipherKey.length == 0) {
			preGenerateCipherKey();
			isClearCipherKey = true;
		}
		try {
			Key key = new SecretKeySpec(((MyApplication) context).getDbCipherKey(),
					"AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);

			byte[] encryptedBytes = cipher.doFinal(data);

			StringBuilder sb = new StringBuilder("");
			for (byte b : encryptedBytes) {
				// %02x prints the signed byte as two lowercase hex digits, e.g. (byte) -1 becomes
				// "ff".
				sb.append(String.format("%02x", b));
			}
			encrypted = sb.toString();
		} catch (IllegalArgumentException e) {
			throw new OtpException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new OtpException(e);
		} catch (NoSuchPaddingException e) {
			throw new OtpException(e);
		} catch (InvalidKeyException e) {
			throw new OtpException(e);
		} catch (IllegalBlockSizeException e) {
			throw new OtpException(e);
		} catch (BadPaddingException e) {
			throw new OtpException(e);
		} catch (OtpException e) {
			throw e;
		} finally {
			// 未設定で生成してある場合、暗号鍵をクリア
			if (isClearCipherKey) {
				clearCipherKey();
			}
		}

		return encrypted;
	}

	/**
	 * Reverses encrypt; empty or odd-length text is rejected before any key is generated, so
	 * nothing needs clearing on that path.
	 */
	public static byte[] decrypt(String encryptStr) {
		byte[] decrypted = null;
		if (OtpUtils.isEmpty(encryptStr) || encryptStr.length() % 2 != 0) {
			throw new OtpException();
		}
		boolean isClearCipherKey = false;
		try {
			// 16進数文字列をバイト配列に変換
			byte[] encryptedBytes = new byte[encryptStr.length() / 2];
			for (int i = 0; i < encryptedBytes.length; i++) {
				// Each character pair becomes one byte: parseInt gives 0 to 255 and the cast
				// wraps, e.g. "ff" gives 255 and then -1. A non-hex pair throws
				// NumberFormatException, wrapped as OtpException.
				encryptedBytes[i] = (byte) Integer.parseInt(
						encryptStr.substring(2 * i, 2 * i + 2), 16);
			}
			// 暗号鍵未設定の場合は、生成して設定
			byte[] cipherKey = ((MyApplication) context).getDbCipherKey();
			if (cipherKey == null || cipherKey.length == 0) {
				preGenerateCipherKey();
				isClearCipherKey = true;
			}
			Key key = new SecretKeySpec(((MyApplication) context).getDbCipherKey(),
					"AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			decrypted = cipher.doFinal(encryptedBytes);
		} catch (NumberFormatException e) {
			throw new OtpException(e);
		} catch (IllegalArgumentException e) {
			throw new OtpException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new OtpException(e);
		} catch (NoSuchPaddingException e) {
			throw new OtpException(e);
		} catch (InvalidKeyException e) {
			throw new OtpException(e);
		} catch (IllegalBlockSizeException e) {
			throw new OtpException(e);
		} catch (BadPaddingException e) {
			throw new OtpException(e);
		} catch (OtpException e) {
			throw e;
		} finally {
			if (isClearCipherKey) {
				clearCipherKey();
			}
		}

		return decrypted;
	}

	/**
	 * Decrypts hex text with the native init-parameter key, decodes UTF-8, strips noise characters
	 * and returns a char array; the key array is zeroed in finally whether or not decryption
	 * succeeds.
	 */
	public static char[] initParamDecrypt(String encryptStr) {
		String clearedStr = null;
		if (OtpUtils.isEmpty(encryptStr) || encryptStr.length() % 2 != 0) {
			throw new OtpException();
		}
		byte[] encryptedBytes;
		try {
			// 16進数文字列をバイト配列に変換
			encryptedBytes = new byte[encryptStr.length() / 2];
			for (int i = 0; i < encryptedBytes.length; i++) {
				encryptedBytes[i] = (byte) Integer.parseInt(
						encryptStr.substring(2 * i, 2 * i + 2), 16);
			}
		} catch (NumberFormatException e) {
			throw new OtpException(e);
		} catch (IllegalArgumentException e) {
			throw new OtpException(e);
		}

		byte[] cipherkey = getInitParamCipherKey();
		Key key;
		try {
			// A null native key makes SecretKeySpec throw IllegalArgumentException, which surfaces
			// as OtpException.
			key = new SecretKeySpec(cipherkey, "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] decrypted = cipher.doFinal(encryptedBytes);
			String decryptedStr = new String(decrypted, "UTF-8");
			clearedStr = clearNoise(decryptedStr);
		} catch (IllegalArgumentException e) {
			throw new OtpException(e);
		} catch (UnsupportedEncodingException e) {
			throw new OtpException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new OtpException(e);
		} catch (NoSuchPaddingException e) {
			throw new OtpException(e);
		} catch (InvalidKeyException e) {
			throw new OtpException(e);
		} catch (IllegalBlockSizeException e) {
			throw new OtpException(e);
		} catch (BadPaddingException e) {
			throw new OtpException(e);
		} catch (OtpException e) {
			throw e;
		} finally {
			if (cipherkey != null) {
				for (int i = 0; i < cipherkey.length; i++) {
					cipherkey[i] = 0;
				}
			}
		}

		return clearedStr.toCharArray();
	}

	/**
	 * Keeps the first 8 of every 12 characters, e.g. 20 characters yield characters 0 to 7 plus
	 * the trailing 8 kept whole, 16 in all. A tail of 9 to 11 characters is rejected as a cut
	 * block, and null or empty input becomes an empty string.
	 */
	private static String clearNoise(String encryptStr) throws OtpException {
		if (OtpUtils.isEmpty(encryptStr)) {
			encryptStr = "";
		}
		if (encryptStr.length() % 12 > 8) {
			throw new OtpException();
		}
		// 12文字ごとに先頭8文字のみを残す
		StringBuilder builder = new StringBuilder();
		while (encryptStr.length() >= 12) {
			builder.append(encryptStr.substring(0, 8));
			encryptStr = encryptStr.substring(12);
		}
		builder.append(encryptStr);

		return builder.toString();
	}

	/**
	 * Decrypts Base64 text with the TS key and returns the UTF-8 plaintext as chars; malformed
	 * Base64 makes Base64.decode throw IllegalArgumentException, which is wrapped as OtpException.
	 */
	public static char[] decryptTsInfo(String encryptStr) throws OtpException {
		String decryptedStr = null;
		if (OtpUtils.isEmpty(encryptStr)) {
			throw new OtpException();
		}
		byte[] encryptedBytes;
		boolean isClearCipherKey = false;
		try {
			// Base64デコード
			encryptedBytes = Base64.decode(encryptStr, Base64.DEFAULT);
			// 暗号鍵未設定の場合は、生成して設定
			byte[] cipherKey = ((MyApplication) context).getTsCipherKey();
			if (cipherKey == null || cipherKey.length == 0) {
				preGenerateTsInfoCipherKey();
				isClearCipherKey = true;
			}
			Key key = new SecretKeySpec(((MyApplication) context).getTsCipherKey(),
					"AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] decrypted = cipher.doFinal(encryptedBytes);
			decryptedStr = new String(decrypted, "UTF-8");
		} catch (NumberFormatException e) {
			throw new OtpException(e);
		} catch (IllegalArgumentException e) {
			throw new OtpException(e);
		} catch (UnsupportedEncodingException e) {
			throw new OtpException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new OtpException(e);
		} catch (NoSuchPaddingException e) {
			throw new OtpException(e);
		} catch (InvalidKeyException e) {
			throw new OtpException(e);
		} catch (IllegalBlockSizeException e) {
			throw new OtpException(e);
		} catch (BadPaddingException e) {
			throw new OtpException(e);
		} catch (OtpException e) {
			throw e;
		} finally {
			if (isClearCipherKey) {
				clearTsInfoCipherKey();
			}
		}
		return decryptedStr.toCharArray();
	}

	/**
	 * Unlike decryptTsInfo, this fetches the key from native code on every call instead of the
	 * cache, emits hex rather than Base64, and zeroes the key array in finally.
	 */
	public static String encryptTsInfo(byte[] data) {
		String encrypted = "";
		byte[] key = null;
		try {
			key = getTsInfoCipherKey();
			if (key == null) {
				throw new OtpException();
			}

			SecretKeySpec secretKey = new SecretKeySpec(key, "AES");

			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			byte[] encryptedBytes = cipher.doFinal(data);

			StringBuilder sb = new StringBuilder("");
			for (byte b : encryptedBytes) {
				sb.append(String.format("%02x", b));
			}
			encrypted = sb.toString();
		} catch (IllegalArgumentException e) {
			throw new OtpException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new OtpException(e);
		} catch (NoSuchPaddingException e) {
			throw new OtpException(e);
		} catch (InvalidKeyException e) {
			throw new OtpException(e);
		} catch (IllegalBlockSizeException e) {
			throw new OtpException(e);
		} catch (BadPaddingException e) {
			throw new OtpException(e);
		} catch (OtpException e) {
			throw e;
		} finally {
			if (key != null) {
				for (int i = 0; i < key.length; i++) {
					key[i] = 0;
				}
			}
		}

		return encrypted;
	}

	/**
	 * Decrypts the stored value from getString00 with the database key and compares it with native
	 * reference bytes. Any OtpException, such as a key that cannot be generated or a padding error
	 * from a wrong key, yields false instead of propagating.
	 */
	public static boolean checkCipherKey() {
		boolean result = false;
		String encryptedData = AppSessionUtils.getString00();
		if (encryptedData == null || encryptedData.length() == 0) {
			return false;
		}
		try {
			byte[] decryptedData = decrypt(encryptedData);
			byte[] targetData = getByteDataForCheckCipherKey();
			if (decryptedData == null || targetData == null) {
				return false;
			}
			if (decryptedData.length != targetData.length) {
				return false;
			}
			if (Arrays.equals(decryptedData, targetData)) {
				result = true;
			}
		} catch (OtpException e) {
			return false;
		}
		return result;
	}
}
