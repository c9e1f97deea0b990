package backend;

import com.rsa.securidlib.crypto.CbcMac;
import com.rsa.securidlib.crypto.SeededCipher;
import com.rsa.securidlib.crypto2.BitVector;
import com.rsa.securidlib.ctf.CtfUtil;
import com.rsa.securidlib.ctf.KeyDeriver;
import com.rsa.securidlib.android.xml.XmlDocument;
import com.rsa.securidlib.sdtid.BlockCipher;
import com.rsa.securidlib.sdtid.CipherFactory;
import com.rsa.securidlib.sdtid.TokenCrypto;
import com.rsa.securidlib.sdtid.TokenRecord;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the backend's token issuing: creates a token (random seed) and writes it in the
 * forms the SDK imports: a CTF v2 or v3 string (ctf.CtfToken / LegacyTokenParser, CtfTokenParser) and an .rsats token
 * file (sdtid.TokenImporter / TokenCrypto, XmlDocument's dotted value paths), with an empty
 * password as the app imports them.
 */
public final class TokenIssuer {

	private static final SecureRandom RANDOM = new SecureRandom();
	/** The batch certificate TokenImporter accepts without a batch signature. */
	private static final String CERTIFICATE = certificate();

	private TokenIssuer() {
	}

	/** A new token for the user: service settings, user PIN, expiry at UTC midnight validDays ahead. */
	public static Store.Token create(Store store, Store.User user, int algorithm) {
		Store.Token t = new Store.Token();
		t.user = user;
		t.serial = store.newSerial();
		t.seed = new byte[16];
		RANDOM.nextBytes(t.seed);
		t.algorithm = algorithm;
		t.digits = user.service.digits;
		t.interval = user.service.interval;
		t.maxTx = user.service.maxTx;
		t.pin = "0".equals(user.service.pinMode) ? "" : user.pin;
		long day = 86400000L;
		t.expiry = (System.currentTimeMillis() / day + user.service.validDays) * day;
		return t;
	}

	/** The token as an 81-character CTF v2 string, bound to bindId unless it is empty. */
	public static String ctf(Store.Token t, String bindId) throws Exception {
		BitVector bits = new BitVector(189);
		String id = bindId.toUpperCase().replaceAll("[^A-Z0-9]", "");
		bits.bits[129] = true;
		bits.bits[131] = !id.isEmpty();
		bits.bits[134] = true;
		set(bits, 135, 3, t.digits - 1);
		set(bits, 142, 2, t.interval == 60 ? 1 : 0);
		set(bits, 144, 14, (int) (t.expiry / 86400000L - 10957));
		set(bits, 159, 15, first15(t.seed));
		if (!id.isEmpty()) {
			set(bits, 174, 15, first15(Arrays.copyOf(id.getBytes(StandardCharsets.US_ASCII), 40)));
		}
		// seed key: CbcMac of [id] + the CTF magic bytes; the seed is stored AES-encrypted under it
		byte[] magic = magic();
		byte[] keyInput = new byte[id.length() + magic.length];
		System.arraycopy(id.getBytes(StandardCharsets.US_ASCII), 0, keyInput, 0, id.length());
		System.arraycopy(magic, 0, keyInput, id.length(), magic.length);
		SeededCipher cipher = new SeededCipher();
		cipher.init(new CbcMac().computeMac(keyInput), 0, true);
		byte[] enc = new byte[16];
		cipher.process(t.seed, enc);
		for (int i = 0; i < 128; i++) {
			bits.bits[i] = (enc[i / 8] >> (7 - i % 8) & 1) != 0;
		}
		StringBuilder s = new StringBuilder("2").append(t.serial);
		s.append(octal(bits));
		BitVector check = new BitVector(15);
		set(check, 0, 15, first15(s.toString().getBytes(StandardCharsets.US_ASCII)));
		return s.append(octal(check)).toString();
	}

	/**
	 * The token as a CTF v3 string (ctf.CtfTokenParser / CtfRecord), bound to bindId unless it is
	 * empty, with no password: Base64 of the version, flags, device hash, salt, the AES-256-CBC
	 * body under the SDK's KeyDeriver key, and the HMAC-SHA256 typo checksum. The CTF can be
	 * imported until the token expires (death date = expiry).
	 */
	public static String ctf3(Store.Token t, String bindId) throws Exception {
		byte[] id = CtfUtil.toPaddedSerial(bindId);
		byte[] salt = new byte[16];
		RANDOM.nextBytes(salt);
		ByteBuffer body = ByteBuffer.allocate(160);
		body.put(Arrays.copyOf(t.serial.getBytes(StandardCharsets.US_ASCII), 16)).put(t.seed);
		body.put((byte) t.algorithm).put((byte) 0).put((byte) 0).put((byte) t.digits).put((byte) t.type).put((byte) t.interval);
		body.putLong(System.currentTimeMillis()).putLong(t.expiry).putLong(t.expiry).put((byte) 0).put((byte) t.maxTx);
		// body and MAC key: PBKDF2 over padded id || 16 zero bytes (CtfConstants.keyA/keyB) || salt
		byte[] key = new KeyDeriver().deriveKey(salt, concat(concat(id, new byte[16]), salt));
		Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(salt));
		ByteBuffer ctf = ByteBuffer.allocate(291);
		ctf.put((byte) 3).put((byte) 0).put((byte) (bindId.isEmpty() ? 0 : 1));
		ctf.put(bindId.isEmpty() ? new byte[32] : sha256(concat(salt, id))).put(new byte[32]).put(salt);
		ctf.put(cbc.doFinal(body.array()));
		Mac hmac = Mac.getInstance("HmacSHA256");
		hmac.init(new SecretKeySpec(key, "HmacSHA256"));
		hmac.update(ctf.array(), 0, 259);
		ctf.put(hmac.doFinal());
		return Base64.getEncoder().encodeToString(ctf.array());
	}

	/** The token as an .rsats file (UTF-8 XML), bound to bindId unless it is empty. */
	public static byte[] rsats(Store.Token t, String bindId) throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd");
		day.setTimeZone(TimeZone.getTimeZone("UTC"));
		String header = "<Version>0</Version><DefBirth>" + day.format(new Date()) + "</DefBirth><DefDeath>"
				+ day.format(new Date(t.expiry)) + "</DefDeath><DefDigits>" + t.digits + "</DefDigits><DefInterval>"
				+ t.interval + "</DefInterval><DefAlg>" + t.algorithm + "</DefAlg><DefMode>0</DefMode>"
				+ "<DefFormFactor>20000001</DefFormFactor><DefAddPIN>0</DefAddPIN><DefPinType>0</DefPinType>";
		byte[] passwordKey = cbcMac(new byte[16], new byte[0]);
		byte[] seedKey = cbcMac(passwordKey, concat(label(passwordKey, "TokenEncrypt"),
				("TokenEncrypt" + t.serial).getBytes(StandardCharsets.US_ASCII)));
		Cipher ctr = Cipher.getInstance("AES/CTR/NoPadding");
		byte[] serialBytes = t.serial.getBytes(StandardCharsets.US_ASCII);
		ctr.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(seedKey, "AES"),
				new IvParameterSpec(Arrays.copyOf(sha256(serialBytes), 16)));
		byte[] seedBlob = concat(ctr.doFinal(t.seed), cbcMac(seedKey, concat(t.seed, serialBytes)));
		String token = "<SN>" + t.serial + "</SN>"
				+ (t.algorithm == 4 ? "<MaxTxCounter>" + t.maxTx + "</MaxTxCounter>" : "")
				+ (bindId.isEmpty() ? "" : "<DeviceSerialNumber>" + bindId + "</DeviceSerialNumber>")
				+ "<Seed>" + Base64.getEncoder().encodeToString(seedBlob) + "</Seed>";
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><TKNBatch><TKNHeader>" + header + "<HeaderMAC>"
				+ mac(passwordKey, "HeaderMAC", "TKNHeader", header) + "</HeaderMAC></TKNHeader><TKN>" + token
				+ "<TokenMAC>" + mac(passwordKey, "TokenMAC", "TKN", token) + "</TokenMAC></TKN><BatchCertificate>"
				+ CERTIFICATE + "</BatchCertificate></TKNBatch>").getBytes(StandardCharsets.UTF_8);
	}

	/** Base64 CBC-MAC, under the labelled key, of SHA-256 over the section's "SECTION.Name=value\n" lines. */
	private static String mac(byte[] passwordKey, String label, String section, String elements) throws Exception {
		StringBuilder lines = new StringBuilder();
		for (String e : elements.split("</[A-Za-z]+>")) {
			int gt = e.indexOf('>');
			lines.append(section).append('.').append(e, 1, gt).append('=').append(e.substring(gt + 1)).append('\n');
		}
		byte[] digest = sha256(lines.toString().getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(cbcMac(label(passwordKey, label), digest));
	}

	private static byte[] label(byte[] key, String label) throws Exception {
		Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
		ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return ecb.doFinal(Arrays.copyOf(label.getBytes(StandardCharsets.US_ASCII), 16));
	}

	/** AES CBC-MAC (zero IV) over data padded with 0x80 and zeros, as TokenCrypto computes it. */
	private static byte[] cbcMac(byte[] key, byte[] data) throws Exception {
		byte[] padded = Arrays.copyOf(data, (data.length / 16 + 1) * 16);
		padded[data.length] = (byte) 0x80;
		Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
		cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		byte[] out = cbc.doFinal(padded);
		return Arrays.copyOfRange(out, out.length - 16, out.length);
	}

	private static byte[] sha256(byte[] data) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(data);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(a, 0, a.length);
		out.write(b, 0, b.length);
		return out.toByteArray();
	}

	/** The first 15 bits of the SDK's CbcMac of data. */
	private static int first15(byte[] data) {
		byte[] mac = new CbcMac().computeMac(data);
		return ((mac[0] & 0xff) << 7) | ((mac[1] & 0xff) >> 1);
	}

	private static void set(BitVector bits, int from, int count, int value) {
		for (int i = 0; i < count; i++) {
			bits.bits[from + i] = (value >> (count - 1 - i) & 1) != 0;
		}
	}

	/** Three bits per octal digit, most significant first (CtfCodec.decodeBits reversed). */
	private static String octal(BitVector bits) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i + 2 < bits.bits.length; i += 3) {
			s.append((char) ('0' + (bits.bits[i] ? 4 : 0) + (bits.bits[i + 1] ? 2 : 0) + (bits.bits[i + 2] ? 1 : 0)));
		}
		return s.toString();
	}

	/** The CTF magic bytes, read from the SDK's own (package-private) constant. */
	private static byte[] magic() throws Exception {
		Field f = Class.forName("com.rsa.securidlib.ctf.CtfMagic").getDeclaredField("magic");
		f.setAccessible(true);
		return (byte[]) f.get(null);
	}

	private static String certificate() {
		CipherFactory none = new CipherFactory() {
			public BlockCipher createCtrCipher(byte[] key, byte[] ctr) { return null; }
			public BlockCipher createEcbCipher(byte[] key) { return null; }
			public BlockCipher createCbcCipher(byte[] key, byte[] iv) { return null; }
		};
		try {
			return new TokenCrypto(new TokenRecord("<TKNBatch/>".getBytes(StandardCharsets.UTF_8), new XmlDocument()), none).certificate;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
