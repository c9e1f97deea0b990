package backend;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the backend's registration mail: builds the deep link the app receives,
 * otpa://token?param=HEX, where HEX is AES/ECB/PKCS5Padding (initParamCipherKey) over
 * "SERVICEID,USERID" with 4 noise characters after every 8 characters, as
 * CipherUtils.initParamDecrypt and clearNoise undo it.
 */
public final class DeepLink {

	private static final String NOISE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	private DeepLink() {
	}

	/** The deep link for a user: otpa://token?param=... */
	public static String link(byte[] initParamKey, String serviceId, String userId) throws GeneralSecurityException {
		return "otpa://token?param=" + param(initParamKey, serviceId, userId);
	}

	/** The hex param for "serviceId,userId". */
	public static String param(byte[] initParamKey, String serviceId, String userId) throws GeneralSecurityException {
		String plain = serviceId + "," + userId;
		StringBuilder noisy = new StringBuilder();
		for (int i = 0; i < plain.length(); i += 8) {
			noisy.append(plain, i, Math.min(plain.length(), i + 8));
			if (i + 8 <= plain.length()) {
				for (int j = 0; j < 4; j++) {
					noisy.append(NOISE.charAt(RANDOM.nextInt(NOISE.length())));
				}
			}
		}
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(initParamKey, "AES"));
		byte[] enc = cipher.doFinal(noisy.toString().getBytes(StandardCharsets.UTF_8));
		return HexFormat.of().formatHex(enc);
	}
}
