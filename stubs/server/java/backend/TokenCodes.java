package backend;

import com.rsa.securidlib.crypto.BlockBuilder;
import com.rsa.securidlib.crypto.DateTime;
import com.rsa.securidlib.crypto.HexUtil;
import com.rsa.securidlib.crypto.TokenGenerator;
import com.rsa.securidlib.crypto.TokenGenerator2;
import com.rsa.securidlib.crypto.TokenSigner;
import com.rsa.securidlib.crypto.TreeType;
import com.rsa.securidlib.crypto.TreeVersion;
import com.rsa.securidlib.crypto2.SecretSource;
import com.rsa.securidlib.models.ITokenMetadata;
import com.rsa.securidlib.models.TokenRecord;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;

/**
 * Stands in for the backend's authentication engine: computes a token's codes and transaction
 * signatures with the token's own algorithm by handing the work to the SDK's classes
 * (TokenGenerator2 for algorithm 1, TokenSigner / TokenGenerator / BlockBuilder for algorithm 4),
 * set up the way SecurIdManager sets them up, and compares them with what the app sends.
 */
public final class TokenCodes {

	private TokenCodes() {
	}

	/** The code (with the PIN as the token type adds it) the app shows at the given time. */
	public static String otp(Store.Token t, long timeMillis) throws Exception {
		byte[] pin = t.pin == null ? new byte[0] : t.pin.getBytes(StandardCharsets.US_ASCII);
		if (t.algorithm == 4) {
			TokenSigner signer = new TokenSigner(record(t));
			if (t.type == 31) {
				return new String(pin, StandardCharsets.US_ASCII) + signer.generateCode(timeMillis, new byte[0]);
			}
			return signer.generateCode(timeMillis, pin);
		}
		TokenGenerator2 g = new TokenGenerator2();
		g.tcLength = t.digits;
		g.tcInterval = t.interval;
		g.mode = 0;
		DateTime time = new DateTime();
		time.setTimeMillis(timeMillis);
		time.recalculate();
		time.truncate(t.interval);
		g.setTime(time);
		g.setAlgorithm(1);
		g.timeDerivedSeeds = true;
		g.serialNumber = t.serial;
		g.serialBytes = HexUtil.hexToBytes(t.serial, 4, 1);
		g.yearMark = -1;
		g.setSeed(t.seed.clone());
		char[] code = g.getCode(0).toCharArray();
		if (t.type == 33) {
			// PIN digits are added into the code digits mod 10, aligned right
			byte[] p = pin.length > code.length ? Arrays.copyOfRange(pin, pin.length - code.length, pin.length) : pin;
			for (int k = p.length - 1, j = code.length - 1; k >= 0; k--, j--) {
				code[j] = (char) ('0' + (code[j] - '0' + p[k] - '0') % 10);
			}
			return new String(code);
		}
		boolean nonZeroPin = false;
		for (byte b : pin) {
			nonZeroPin |= b != '0';
		}
		return (t.type == 31 && nonZeroPin ? new String(pin, StandardCharsets.US_ASCII) : "") + new String(code);
	}

	/**
	 * The step offset (relative to the token's own offset) within +-window steps at which the code
	 * matches, or null.
	 */
	public static Integer match(Store.Token t, String code, long now, int window) throws Exception {
		if (code == null || code.isEmpty()) {
			return null;
		}
		for (int i = 0; i <= window; i++) {
			for (int k : i == 0 ? new int[] { 0 } : new int[] { -i, i }) {
				if (code.equals(otp(t, now + (t.offsetSteps + k) * t.interval * 1000L))) {
					return k;
				}
			}
		}
		return null;
	}

	/**
	 * Checks a long signature (hex) of TokenSigner.signTransaction over data, signed with the PIN
	 * text as operation at a second between from and to with any hourly count up to the token's
	 * maximum.
	 */
	public static boolean verifySignature(Store.Token t, byte[] data, String signatureHex, long from, long to) throws Exception {
		if (signatureHex == null || signatureHex.length() != 32) {
			return false;
		}
		byte[] wanted = HexFormat.of().parseHex(signatureHex);
		String serial = paddedSerial(t.serial);
		BlockBuilder builder = new BlockBuilder(serial, t.pin == null ? "" : t.pin);
		byte[] key = null;
		long keyMinute = -1;
		for (long s = from / 1000; s <= to / 1000; s++) {
			Date ts = new Date(s * 1000);
			if (s / 60 != keyMinute) {
				key = new TokenGenerator(t.seed, serial, TreeType.TYPE_ONE).generate(ts, TreeVersion.LEVEL_1);
				keyMinute = s / 60;
			}
			for (int count = 0; count <= t.maxTx; count++) {
				if (Arrays.equals(wanted, builder.signTransaction(key, ts, 32768 + count, 0, 0, data))) {
					return true;
				}
			}
		}
		return false;
	}

	/** The serial left-padded with zeros to 12 digits, as TokenSigner pads it. */
	public static String paddedSerial(String serial) {
		StringBuilder s = new StringBuilder(serial);
		while (s.length() < 12) {
			s.insert(0, '0');
		}
		return s.toString();
	}

	/** The token as TokenSigner reads it. */
	static TokenRecord record(final Store.Token t) {
		final ITokenMetadata meta = new ITokenMetadata() {
			public int getAlgorithm() { return t.algorithm; }
			public long getBirthDate() { return 0L; }
			public String getDeviceBindingData() { return ""; }
			public long getExpirationDate() { return t.expiry; }
			public int getInterval() { return t.interval; }
			public long getLastTxTime() { return 0L; }
			public int getLength() { return t.digits; }
			public int getMaxTxCount() { return t.maxTx; }
			public int getMode() { return 0; }
			public String getNickname() { return ""; }
			public String getSerialNumber() { return t.serial; }
			public int getTxCount() { return 0; }
			public int getType() { return t.type; }
			public boolean isTokenAlive(long time) { return time <= t.expiry; }
			public boolean isTokenExpired(long time) { return time > t.expiry; }
		};
		return new TokenRecord() {
			public ITokenMetadata getMetadata() { return meta; }
			public SecretSource getSecretSource() { return () -> t.seed.clone(); }
			public void setExpiry(long val) { }
			public void setVersion(int val) { }
		};
	}
}
