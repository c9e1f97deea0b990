package backend;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stands in for the state of the app's backend (the services, users, passwords, PINs, tokens and
 * transactions that R.string.RAS_URL answers from). It lives in memory and is set up from a
 * properties file (stubs/server/data.properties; format in the README and in that file).
 */
public final class Store {

	/** A service the app can register tokens for (the type-10 and type-14 answer fields). */
	public static final class Service {
		public String id;
		public String name = "";
		public String pinMode = "1";
		public String ctfFlg = "1";
		public String syncFlg = "1";
		public String provideAuthMode = "0";
		public String useAuthMode = "0";
		public int digits = 8;
		public int interval = 60;
		public int validDays = 365;
		public int maxTx = 10;
		public String[] colors = { "000000", "FFFFFF", "CCCCCC", "000000", "000000" };
		public String[][] pictures = new String[3][];
		public String inquiry = "";
		public String phone = "";
		public String mail = "";
		public String web = "";
	}

	/** A user of a service. */
	public static final class User {
		public Service service;
		public String id;
		public String password;
		public String pin = "";
		public boolean passwordExpired;
		public final List<Transaction> transactions = new ArrayList<Transaction>();
	}

	/** A token issued to a user. */
	public static final class Token {
		public User user;
		public String serial;
		public byte[] seed;
		public int algorithm;
		public int digits;
		public int interval;
		public int type = 31;
		public int maxTx;
		public String pin;
		public long expiry;
		public int offsetSteps;
		public String pushDeviceId;
	}

	/** A transaction waiting to be signed by a user's signing token. */
	public static final class Transaction {
		public String id;
		public String info;
		public String message;
		public String label;
		public String confirm;
		public long created;
		/** When the TDP was last sent (type 15); a signature is made after it. */
		public long sent;
		/** "" while pending, else "approved", "cancelled" or "expired". */
		public String state = "";
		/** Test hook: the TDP is sent with a MAC that does not verify. */
		public boolean badMac;
		/** The five tab-separated TDP fields as the app received them, set when first sent. */
		public String[] fields;
	}

	public final Map<String, Service> services = new LinkedHashMap<String, Service>();
	public final Map<String, User> users = new LinkedHashMap<String, User>();
	public final Map<String, Token> tokens = new LinkedHashMap<String, Token>();
	/** CT-KIP activation code -> token waiting to be provisioned (its seed is made in the exchange). */
	public final Map<String, Token> activations = new HashMap<String, Token>();
	/** The lowest app version (dotted numbers) served; an app below it is answered K1 (update the app). */
	public String minAppVersion = "";
	public String bindDeviceId = "";
	public int codeWindow = 1;
	public int syncWindow = 60;
	public long transactionTtlMillis = 300000L;
	public Path keysFile;
	public Path dataDir;
	private long nextSerial = 100000001L;
	private long nextTransaction = 1000000001L;

	/** Loads the data file (UTF-8 properties); each setting "key=value" adds to or overrides it. */
	public static Store load(Path dataFile, String... settings) throws IOException {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
			p.load(r);
		}
		for (String setting : settings) {
			int eq = setting.indexOf('=');
			p.setProperty(setting.substring(0, eq), setting.substring(eq + 1));
		}
		Store s = new Store();
		s.dataDir = dataFile.toAbsolutePath().getParent();
		s.keysFile = s.dataDir.resolve(p.getProperty("keys", "../native/keys.properties")).normalize();
		s.bindDeviceId = p.getProperty("bind.deviceId", "").trim();
		s.codeWindow = Integer.parseInt(p.getProperty("code.window", "1").trim());
		s.syncWindow = Integer.parseInt(p.getProperty("sync.window", "60").trim());
		s.transactionTtlMillis = 1000L * Integer.parseInt(p.getProperty("tx.ttl", "300").trim());
		s.nextSerial = Long.parseLong(p.getProperty("serial.first", "100000001").trim());
		s.minAppVersion = p.getProperty("app.minVersion", "").trim();
		for (String key : sorted(p)) {
			String[] k = key.split("\\.", 3);
			if (k.length == 3 && k[0].equals("service")) {
				Service sv = s.services.get(k[1]);
				if (sv == null) {
					sv = new Service();
					sv.id = k[1];
					s.services.put(k[1], sv);
				}
				setService(sv, k[2], p.getProperty(key));
			}
		}
		for (String key : sorted(p)) {
			String[] k = key.split("\\.");
			if (k.length == 4 && k[0].equals("user")) {
				User u = s.user(k[1], k[2]);
				if (u == null) {
					u = s.addUser(k[1], k[2], "");
				}
				String v = p.getProperty(key);
				if (k[3].equals("password")) {
					u.password = v;
				} else if (k[3].equals("pin")) {
					u.pin = v.trim();
				} else if (k[3].equals("passwordExpired")) {
					u.passwordExpired = Boolean.parseBoolean(v.trim());
				}
			}
		}
		for (String key : sorted(p)) {
			String[] k = key.split("\\.");
			if (k.length == 4 && k[0].equals("tx")) {
				String[] f = p.getProperty(key).split("\\|", -1);
				s.queueTransaction(k[1], k[2], null, f[0], f.length > 1 ? f[1] : "", f.length > 2 ? f[2] : "", f.length > 3 ? f[3] : "");
			}
		}
		return s;
	}

	private static List<String> sorted(Properties p) {
		List<String> keys = new ArrayList<String>(p.stringPropertyNames());
		java.util.Collections.sort(keys);
		return keys;
	}

	private static void setService(Service sv, String name, String v) {
		String t = v.trim();
		switch (name) {
			case "name": sv.name = t; break;
			case "pinMode": sv.pinMode = t; break;
			case "ctf": sv.ctfFlg = t; break;
			case "sync": sv.syncFlg = t; break;
			case "provideAuthMode": sv.provideAuthMode = t; break;
			case "useAuthMode": sv.useAuthMode = t; break;
			case "digits": sv.digits = Integer.parseInt(t); break;
			case "interval": sv.interval = Integer.parseInt(t); break;
			case "validDays": sv.validDays = Integer.parseInt(t); break;
			case "maxTx": sv.maxTx = Integer.parseInt(t); break;
			case "colors": sv.colors = t.split(","); break;
			case "pic1": case "pic2": case "pic3":
				sv.pictures[name.charAt(3) - '1'] = v.split("\\|", -1);
				break;
			case "inquiry": sv.inquiry = t; break;
			case "phone": sv.phone = t; break;
			case "mail": sv.mail = t; break;
			case "web": sv.web = t; break;
			default: throw new IllegalArgumentException("unknown service setting: " + name);
		}
	}

	public synchronized User user(String serviceId, String userId) {
		return users.get(serviceId + "," + userId);
	}

	/** Adds a user of an existing service (from the data file or a test). */
	public synchronized User addUser(String serviceId, String userId, String password) {
		Service sv = services.get(serviceId);
		if (sv == null) {
			throw new IllegalArgumentException("unknown service " + serviceId);
		}
		User u = new User();
		u.service = sv;
		u.id = userId;
		u.password = password;
		users.put(serviceId + "," + userId, u);
		return u;
	}

	/** The token of a serial as the app sends it (leading zeros stripped), or null. */
	public synchronized Token token(String serial) {
		if (serial == null) {
			return null;
		}
		String s = serial.replaceFirst("^0*", "");
		for (Token t : tokens.values()) {
			if (t.serial.replaceFirst("^0*", "").equals(s) && !s.isEmpty()) {
				return t;
			}
		}
		return null;
	}

	/** The next 12-digit serial number. */
	public synchronized String newSerial() {
		return String.format("%012d", nextSerial++);
	}

	/**
	 * Queues a transaction for a user's signing token; id null takes the next 10-digit number.
	 * label and confirm are the manual-input label and the value the user must type (both or
	 * neither empty).
	 */
	public synchronized Transaction queueTransaction(String serviceId, String userId, String id, String info,
			String message, String label, String confirm) {
		User u = user(serviceId, userId);
		if (u == null) {
			throw new IllegalArgumentException("unknown user " + serviceId + "," + userId);
		}
		Transaction tx = new Transaction();
		tx.id = id != null ? id : String.valueOf(nextTransaction++);
		tx.info = info;
		tx.message = message;
		tx.label = label;
		tx.confirm = confirm;
		tx.created = System.currentTimeMillis();
		u.transactions.add(tx);
		return tx;
	}
}
