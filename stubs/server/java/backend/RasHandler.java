package backend;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the app's backend endpoint R.string.RAS_URL: answers request types 2, 4 and 10-16
 * (parameters from the app's tasks, Shift-JIS form data or query) with the fixed-width Shift-JIS
 * answers the app's parsers read: "OK" plus data, or a bare 2-character status code.
 */
public final class RasHandler {

	static final Charset SJIS = Charset.forName("Shift_JIS");

	private final Store store;
	private final byte[] tsInfoKey;

	public RasHandler(Store store, byte[] tsInfoKey) {
		this.store = store;
		this.tsInfoKey = tsInfoKey;
	}

	/** The answer to one request; userAgent is the app's (AppSessionUtils.buildUserAgent: "...; a" + app version + "; ..."). */
	public byte[] handle(Map<String, String> p, String userAgent) throws Exception {
		int type;
		try {
			type = Integer.parseInt(p.get("type"));
		} catch (NumberFormatException e) {
			return ascii("A1");
		}
		synchronized (store) {
			if (olderThan(userAgent, store.minAppVersion)) {
				return ascii("K1");
			}
			switch (type) {
				case 10: return register(p);
				case 2: return changePin(p);
				case 4: return sync(p);
				case 11: return renew(p);
				case 12: return deviceId(p);
				case 13: return toSigning(p);
				case 14: return serviceRefresh(p);
				case 15: return transaction(p);
				case 16: return result(p);
				default: return ascii("A1");
			}
		}
	}

	/** Type 10: service id, user id and password give a new token bound for the device. */
	private byte[] register(Map<String, String> p) throws Exception {
		Store.User u = store.user(p.get("serviceid"), p.get("userid"));
		if (u == null) {
			return ascii("A6");
		}
		if (u.password == null || !u.password.equals(p.get("password"))) {
			return ascii("B4");
		}
		if (u.passwordExpired) {
			return ascii("C4");
		}
		Store.Service s = u.service;
		boolean rsats = "1".equals(s.useAuthMode);
		Store.Token t = TokenIssuer.create(store, u, rsats ? 4 : 1);
		t.pushDeviceId = p.get("deviceid");
		String token = rsats ? Base64.getEncoder().encodeToString(TokenIssuer.rsats(t, store.bindDeviceId))
				: TokenIssuer.ctf(t, store.bindDeviceId);
		store.tokens.put(t.serial, t);
		Layout out = new Layout().field("OK", 2).field(s.pinMode, 1).field(s.name, 28).field(day(t.expiry), 8)
				.field(s.ctfFlg, 1).field(s.syncFlg, 1);
		pictures(out, s);
		for (int i = 0; i < 5; i++) {
			out.field(s.colors[i], 6);
		}
		inquiry(out, s);
		out.field(s.provideAuthMode, 1).field(s.useAuthMode, 1).field(token, token.length());
		return out.bytes();
	}

	/** Type 14: the service's current data, the type-10 layout without expiry, colours and token (1217 bytes). */
	private byte[] serviceRefresh(Map<String, String> p) {
		Store.Service s = store.services.get(p.get("serviceid"));
		String serial = p.get("serial");
		if (s == null || (serial != null && !serial.isEmpty() && store.token(serial) == null)) {
			return ascii("A6");
		}
		Layout out = new Layout().field("OK", 2).field(s.pinMode, 1).field(s.name, 28).field(s.ctfFlg, 1)
				.field(s.syncFlg, 1);
		pictures(out, s);
		out.field(s.provideAuthMode, 1);
		inquiry(out, s);
		return out.bytes();
	}

	/** Type 2: the current PIN must match; the token takes the new one. */
	private byte[] changePin(Map<String, String> p) {
		Store.Token t = store.token(p.get("serial"));
		if (t == null) {
			return ascii("A6");
		}
		String newPin = p.get("newpin");
		if (t.pin == null || !t.pin.equals(p.get("pin"))) {
			return ascii("A5");
		}
		if (newPin == null || !newPin.matches("[0-9]{4,8}")) {
			return ascii("A3");
		}
		t.pin = newPin;
		t.user.pin = newPin;
		return ascii("OK");
	}

	/**
	 * Type 4: two consecutive codes anywhere in the sync window set the token's time offset. The app
	 * makes them with the PIN only for a signing token (SyncroTask: use auth mode 1), else with an empty PIN.
	 */
	private byte[] sync(Map<String, String> p) throws Exception {
		Store.Token t = store.token(p.get("serial"));
		if (t == null) {
			return ascii("A6");
		}
		String pin = t.pin;
		if (t.algorithm != 4) {
			t.pin = null;
		}
		try {
			long now = System.currentTimeMillis();
			for (int k = -store.syncWindow; k <= store.syncWindow; k++) {
				long at = now + k * t.interval * 1000L;
				if (TokenCodes.otp(t, at).equals(p.get("code1"))
						&& TokenCodes.otp(t, at + t.interval * 1000L).equals(p.get("code2"))) {
					t.offsetSteps = k;
					return ascii("OK");
				}
			}
		} finally {
			t.pin = pin;
		}
		return ascii("B1");
	}

	/**
	 * Type 11: renewal before expiry, "OK" + expiry + Base64 rsats of a new token of the same algorithm. The
	 * app makes the token code with the PIN only for a signing token (UpdateBeforeExpiredGetOtpClickListener:
	 * use auth mode 1), else with an empty PIN.
	 */
	private byte[] renew(Map<String, String> p) throws Exception {
		Store.Token token = store.token(p.get("serial"));
		Store.Token old = checked(p, token != null && token.algorithm == 4);
		if (old == null) {
			return refused(p);
		}
		return replace(old, old.algorithm, old.pushDeviceId);
	}

	/**
	 * Type 13: the token becomes a signing token (algorithm 4), answered like type 11. The app
	 * sends the token code made with an empty PIN (TsStartChangeTask), so it is checked without the PIN.
	 */
	private byte[] toSigning(Map<String, String> p) throws Exception {
		Store.Token old = checked(p, false);
		if (old == null) {
			return refused(p);
		}
		if (!"1".equals(old.user.service.provideAuthMode)) {
			return ascii("D4");
		}
		return replace(old, 4, p.get("deviceid"));
	}

	private byte[] replace(Store.Token old, int algorithm, String pushDeviceId) throws Exception {
		Store.Token t = TokenIssuer.create(store, old.user, algorithm);
		t.pin = old.pin;
		t.pushDeviceId = pushDeviceId;
		String rsats = Base64.getEncoder().encodeToString(TokenIssuer.rsats(t, store.bindDeviceId));
		store.tokens.remove(old.serial);
		store.tokens.put(t.serial, t);
		return new Layout().field("OK", 2).field(day(t.expiry), 8).field(rsats, rsats.length()).bytes();
	}

	/** Type 12: a valid code records the push device id. */
	private byte[] deviceId(Map<String, String> p) throws Exception {
		Store.Token t = checked(p);
		if (t == null) {
			return refused(p);
		}
		t.pushDeviceId = p.get("deviceid");
		return ascii("OK");
	}

	/** Type 15: the oldest pending transaction of the signing token's user, "OK" + id(10) + Base64 TDP. */
	private byte[] transaction(Map<String, String> p) throws Exception {
		Store.Token t = checked(p);
		if (t == null) {
			return refused(p);
		}
		if (t.algorithm != 4) {
			return ascii("D4");
		}
		for (Store.Transaction tx : t.user.transactions) {
			if (!tx.state.isEmpty()) {
				continue;
			}
			if (System.currentTimeMillis() - tx.created > store.transactionTtlMillis) {
				tx.state = "expired";
				return ascii("E2");
			}
			if (tx.fields == null) {
				tx.fields = Tdp.fields(tx, tsInfoKey);
			}
			String tdp = Base64.getEncoder().encodeToString(Tdp.build(t, tx));
			tx.sent = System.currentTimeMillis();
			return new Layout().field("OK", 2).field(tx.id, 10).field(tdp, tdp.length()).bytes();
		}
		return ascii("D2");
	}

	/** Type 16: result 1 approves when the signature verifies ("OK"), result 0 cancels ("NG", as TsFragment.acceptTsCancel reads it). */
	private byte[] result(Map<String, String> p) throws Exception {
		Store.Token t = store.token(p.get("serial"));
		if (t == null) {
			return ascii("A6");
		}
		Store.Transaction tx = null;
		for (Store.Transaction x : t.user.transactions) {
			if (x.id.equals(p.get("transactionid"))) {
				tx = x;
			}
		}
		if (tx == null || tx.fields == null) {
			return ascii("D2");
		}
		if (!tx.state.isEmpty()) {
			return ascii("E3");
		}
		long now = System.currentTimeMillis();
		if (now - tx.created > store.transactionTtlMillis) {
			tx.state = "expired";
			return ascii("E2");
		}
		if ("0".equals(p.get("result"))) {
			tx.state = "cancelled";
			return ascii("NG");
		}
		if (!"1".equals(p.get("result"))) {
			return ascii("A3");
		}
		if (!TokenCodes.verifySignature(t, Tdp.signedData(tx), p.get("signature"), tx.sent - 1000, now + 1000)) {
			return ascii("B3");
		}
		tx.state = "approved";
		return ascii("OK");
	}

	/** The token of the request's serial when its tokencode is valid now, else null. */
	private Store.Token checked(Map<String, String> p) throws Exception {
		Store.Token t = store.token(p.get("serial"));
		if (t == null || TokenCodes.match(t, p.get("tokencode"), System.currentTimeMillis(), store.codeWindow) == null) {
			return null;
		}
		return t;
	}

	/** As checked(p), the code made with the token's PIN or, without it, with an empty PIN. */
	private Store.Token checked(Map<String, String> p, boolean withPin) throws Exception {
		Store.Token t = store.token(p.get("serial"));
		if (t == null || withPin) {
			return checked(p);
		}
		String pin = t.pin;
		t.pin = null;
		try {
			return checked(p);
		} finally {
			t.pin = pin;
		}
	}

	/** Whether the app version in the User-Agent is below the minimum (the dotted numbers compared in turn). */
	private static boolean olderThan(String userAgent, String minimum) {
		Matcher m = Pattern.compile("; a([0-9]+(\\.[0-9]+)*);").matcher(userAgent == null ? "" : userAgent);
		String[] have = (m.find() ? m.group(1) : "0").split("\\.");
		String[] need = minimum.split("\\.");
		for (int i = 0; i < need.length && !minimum.isEmpty(); i++) {
			int h = i < have.length ? Integer.parseInt(have[i]) : 0;
			int n = Integer.parseInt(need[i]);
			if (h != n) {
				return h < n;
			}
		}
		return false;
	}

	/** The answer to a request whose code is refused: no such token (A6), or a wrong code (B1). */
	private byte[] refused(Map<String, String> p) {
		return ascii(store.token(p.get("serial")) == null ? "A6" : "B1");
	}

	private static void pictures(Layout out, Store.Service s) {
		for (String[] pic : s.pictures) {
			out.field(pic == null ? "" : pic[0], 16).field(pic == null || pic.length < 2 ? "" : pic[1], 248)
					.field(pic == null || pic.length < 3 ? "0" : pic[2], 1);
		}
	}

	private static void inquiry(Layout out, Store.Service s) {
		out.field(s.inquiry, 48).field(s.phone, 20).field(s.mail, 64).field(s.web, 256);
	}

	private static String day(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	static byte[] ascii(String status) {
		return status.getBytes(SJIS);
	}

	/** Fixed-width Shift-JIS fields, space padded, cut on a character boundary. */
	static final class Layout {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();

		Layout field(String value, int width) {
			byte[] b = new byte[0];
			String v = value == null ? "" : value;
			for (int i = v.length(); i >= 0; i--) {
				b = v.substring(0, i).getBytes(SJIS);
				if (b.length <= width) {
					break;
				}
			}
			out.write(b, 0, b.length);
			for (int i = b.length; i < width; i++) {
				out.write(' ');
			}
			return this;
		}

		byte[] bytes() {
			return out.toByteArray();
		}
	}
}
