package backend;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the CT-KIP provisioning service that AndroidSecurIDLib.importTokenFromCtkip posts
 * to (ctkip.provision.CtkipImporter / ProvisioningClient / ProvisionXml): each ClientRequest
 * carries AuthData (the session, echoed back), ProvisioningData and a Base64 Request. A
 * ClientHello is answered with a ServerHello (this server's RSA public key and a nonce R_S); a
 * ClientKey (R_C encrypted to that key, HMAC-SHA256(activation code, R_C | R_S)) names the
 * activation code, whose waiting token (Store.activations) gets the seed
 * HMAC-SHA256(code, "TokenKey" | R_C | R_S)[0..16] and is answered with a ServerFinished
 * (HMAC-SHA256(seed, "ServerFinished")) and the token's ProvisioningData. A request that fails
 * its checks gets no answer (null).
 */
public final class CtkipHandler {

	private static final SecureRandom RANDOM = new SecureRandom();

	private final Store store;
	/** This server's RSA key pair, made at the first ClientHello. */
	private KeyPair rsa;
	/** Session (AuthData) -> the server nonce R_S sent in its ServerHello. */
	private final Map<String, byte[]> sessions = new HashMap<String, byte[]>();

	public CtkipHandler(Store store) {
		this.store = store;
	}

	/** The ServerResponse to one ClientRequest, or null when it is refused. */
	public byte[] handle(String request) throws Exception {
		String auth = text(request, "AuthData");
		String encoded = text(request, "Request");
		if (auth == null || encoded == null) {
			return null;
		}
		String message = new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
		synchronized (store) {
			if (text(message, "ClientHello") != null) {
				if (rsa == null) {
					KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
					g.initialize(2048, RANDOM);
					rsa = g.generateKeyPair();
				}
				RSAPublicKey key = (RSAPublicKey) rsa.getPublic();
				byte[] nonce = new byte[32];
				RANDOM.nextBytes(nonce);
				byte[] session = new byte[16];
				RANDOM.nextBytes(session);
				auth = new BigInteger(1, session).toString(16);
				sessions.put(auth, nonce);
				return response(auth, "", "<ServerHello>" + b64("Modulus", key.getModulus().toByteArray())
						+ b64("Exponent", key.getPublicExponent().toByteArray()) + b64("Nonce", nonce) + "</ServerHello>");
			}
			byte[] serverNonce = sessions.remove(auth);
			String encrypted = text(message, "EncryptedNonce");
			String mac = text(message, "MAC");
			if (serverNonce == null || text(message, "ClientKey") == null || encrypted == null || mac == null) {
				return null;
			}
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
			byte[] clientNonce = c.doFinal(Base64.getDecoder().decode(encrypted));
			byte[] wanted = Base64.getDecoder().decode(mac);
			for (Map.Entry<String, Store.Token> e : store.activations.entrySet()) {
				byte[] code = e.getKey().getBytes(StandardCharsets.UTF_8);
				if (MessageDigest.isEqual(wanted, hmac(code, clientNonce, serverNonce))) {
					Store.Token t = e.getValue();
					t.seed = Arrays.copyOf(hmac(code, "TokenKey".getBytes(StandardCharsets.US_ASCII), clientNonce, serverNonce), 16);
					store.activations.remove(e.getKey());
					store.tokens.put(t.serial, t);
					return response(auth, Base64.getEncoder().encodeToString(tokenData(t).getBytes(StandardCharsets.UTF_8)),
							"<ServerFinished>" + b64("MAC", hmac(t.seed, "ServerFinished".getBytes(StandardCharsets.US_ASCII)))
									+ "</ServerFinished>");
				}
			}
			return null;
		}
	}

	/** The token's settings as ProvisioningData; PinType/AddPIN give the token type (31, 32, 33). */
	private String tokenData(Store.Token t) {
		SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd");
		day.setTimeZone(TimeZone.getTimeZone("UTC"));
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><TokenData><SerialNumber>" + t.serial + "</SerialNumber><Birth>"
				+ day.format(new Date()) + "</Birth><Expiration>" + day.format(new Date(t.expiry)) + "</Expiration><Digits>"
				+ t.digits + "</Digits><Interval>" + t.interval + "</Interval><Algorithm>" + t.algorithm + "</Algorithm><MaxTxCount>"
				+ t.maxTx + "</MaxTxCount><DeviceSerialNumber>" + store.bindDeviceId + "</DeviceSerialNumber><PinType>"
				+ (t.type == 32 ? 1 : 0) + "</PinType><AddPIN>" + (t.type == 33 ? 1 : 0) + "</AddPIN></TokenData>";
	}

	private static byte[] response(String auth, String provisioningData, String message) {
		return ("<ServerResponse xmlns=\"http://ctkipservice.rsasecurity.com\"><AuthData>" + auth + "</AuthData><ProvisioningData>"
				+ provisioningData + "</ProvisioningData>" + b64("Response", message.getBytes(StandardCharsets.UTF_8))
				+ "</ServerResponse>").getBytes(StandardCharsets.UTF_8);
	}

	private static String b64(String name, byte[] value) {
		return "<" + name + ">" + Base64.getEncoder().encodeToString(value) + "</" + name + ">";
	}

	private static String text(String xml, String tag) {
		Matcher m = Pattern.compile("<" + tag + "(?:\\s[^>]*)?>(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	private static byte[] hmac(byte[] key, byte[]... parts) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		for (byte[] part : parts) {
			mac.update(part);
		}
		return mac.doFinal();
	}
}
