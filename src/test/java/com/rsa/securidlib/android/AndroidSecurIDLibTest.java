/*
 * Drives AndroidSecurIDLib under Robolectric against a local backend server whose issuer makes the
 * tokens, then checks the library's results against the issuer's own calculations. setUp starts
 * the server and empties the library's token list before each test, and tearDown stops the server.
 * The tests import CTF v2 and v3 strings, RSATS files and CTKIP provisioning, compare current and
 * next codes with TokenCodes, and verify transaction signatures. They also check refusals for
 * typos, expiry and a full token store. steady waits so that the code the test computes and the
 * one the library computes fall in the same interval.
 */
package com.rsa.securidlib.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.rsa.ctkip.exceptions.CTKIPException;
import com.rsa.securidlib.ctf.exceptions.CtfExpiredDeathDateException;
import com.rsa.securidlib.ctf.exceptions.CtfTypoChecksumException;
import com.rsa.securidlib.exceptions.DatabaseFullException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import backend.BackendServer;
import backend.Store;
import backend.Tdp;
import backend.TokenCodes;
import backend.TokenIssuer;

/** The SDK's jobs through AndroidSecurIDLib, as the app constructs it, against the backend stand-in's issuer. */
@RunWith(RobolectricTestRunner.class)
public class AndroidSecurIDLibTest {

	/**
	 * Every call gets PIN.clone(), so the shared constant stays unchanged whatever the library
	 * does with the array it is handed.
	 */
	private static final byte[] PIN = "1234".getBytes(StandardCharsets.US_ASCII);

	private BackendServer backend;
	private Store store;
	private AndroidSecurIDLib lib;

	@Before
	public void setUp() throws Exception {
		// Port 0 rather than a fixed number; the CTKIP test builds its URL from port().
		backend = BackendServer.start(0, Paths.get("stubs/server/data.properties"));
		store = backend.store();
		Context context = RuntimeEnvironment.getApplication();
		lib = new AndroidSecurIDLib(context);
		// Deletes whatever tokens the library still lists, so each test starts empty; the listing
		// and ten-token tests count on that.
		for (Enumeration<?> e = lib.getTokenList(); e.hasMoreElements();) {
			lib.deleteToken(((TokenMetadata) e.nextElement()).getSerialNumber());
		}
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/** A token for user01 (PIN 1234) as the issuer makes it. */
	private Store.Token token(int algorithm) {
		return TokenIssuer.create(store, store.user("12345678", "user01"), algorithm);
	}

	/** A time at least 3 seconds before the end of its interval, so the SDK's next call falls in it too. */
	private static long steady(int interval) throws InterruptedException {
		// Example: for a 60-second interval, ms is 60000 and the loop sleeps in 100 ms steps while
		// the time is more than 57000 ms into the interval, say at 58500, until the next interval
		// begins.
		long ms = interval * 1000L;
		while (System.currentTimeMillis() % ms > ms - 3000) {
			Thread.sleep(100);
		}
		return System.currentTimeMillis();
	}

	private void assertCodes(Store.Token t) throws Exception {
		// One timestamp serves both checks: the current code is the issuer's code at now, and the
		// next is its code one interval later.
		long now = steady(t.interval);
		assertEquals(TokenCodes.otp(t, now), lib.getOtp(t.serial, PIN.clone()).getOtp());
		assertEquals(TokenCodes.otp(t, now + t.interval * 1000L), lib.getNextOtp(t.serial, PIN.clone()).getOtp());
	}

	@Test
	public void ctfV2AndV3TokensGiveTheIssuersCodesNowAndNext() throws Exception {
		Store.Token v2 = token(1);
		// The serial the import returns must be the issuer's; every import here passes an empty
		// byte array as the second argument.
		assertEquals(v2.serial, lib.importTokenFromCtf(TokenIssuer.ctf(v2, store.bindDeviceId), new byte[0]));
		assertCodes(v2);

		Store.Token v3 = token(1);
		// The v3 token is changed to 6 digits and a 30-second interval before export, so
		// assertCodes then waits on a 30-second boundary.
		v3.digits = 6;
		v3.interval = 30;
		v3.type = 33;
		assertEquals(v3.serial, lib.importTokenFromCtf(TokenIssuer.ctf3(v3, store.bindDeviceId), new byte[0]));
		assertCodes(v3);
	}

	@Test
	public void aMistypedCtfFailsItsChecksum() throws Exception {
		String v2 = TokenIssuer.ctf(token(1), store.bindDeviceId);
		// The character at index 30 is replaced by the next digit modulo 8, e.g. '3' becomes '4'
		// and '7' becomes '0', so exactly one character differs.
		char c = v2.charAt(30);
		try {
			lib.importTokenFromCtf(v2.substring(0, 30) + (char) ('0' + (c - '0' + 1) % 8) + v2.substring(31), new byte[0]);
			fail("v2 typo imported");
		} catch (CtfTypoChecksumException expected) {
		}
		String v3 = TokenIssuer.ctf3(token(1), store.bindDeviceId);
		try {
			// For v3, the character at index 150 is swapped between 'A' and 'B'.
			lib.importTokenFromCtf(v3.substring(0, 150) + (v3.charAt(150) == 'A' ? 'B' : 'A') + v3.substring(151), new byte[0]);
			fail("v3 typo imported");
		} catch (CtfTypoChecksumException expected) {
		}
		// Neither mistyped string left a token behind.
		assertTrue(!lib.getTokenList().hasMoreElements());
	}

	@Test
	public void anRsatsTokenSignsTransactionsTheIssuerAccepts() throws Exception {
		Store.Token t = token(4);
		// The RSATS token is written to a file in the app's files directory, since
		// importTokenFromFile takes a path.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "token.rsats");
		Files.write(file.toPath(), TokenIssuer.rsats(t, store.bindDeviceId));
		assertEquals(t.serial, lib.importTokenFromFile(file.getPath(), new byte[0]));

		Store.Transaction tx = store.queueTransaction("12345678", "user01", null, "info", "done", "", "");
		// Five fields, the last three empty; the library must return them joined with tabs, as
		// UTF-8, under tdpTransactionData.
		tx.fields = new String[] { "Zmlyc3Q=", "c2Vjb25k", "", "", "" };
		HashMap<?, ?> data = lib.getDataFromTdp(Tdp.build(t, tx));
		assertArrayEquals(String.join("\t", tx.fields).getBytes(StandardCharsets.UTF_8), (byte[]) data.get("tdpTransactionData"));

		byte[] signed = Tdp.signedData(tx);
		// The signature is checked against times from one second before signing up to the moment
		// of the check.
		long from = System.currentTimeMillis();
		byte[] signature = lib.generateSignature(t.serial, PIN.clone(), signed).getLongSignature();
		String hex = HexFormat.of().formatHex(signature);
		assertTrue(TokenCodes.verifySignature(t, signed, hex, from - 1000, System.currentTimeMillis()));
		// Flipping one bit of the signed data must make the same signature fail, so it is bound to
		// those bytes.
		signed[0] ^= 1;
		assertTrue(!TokenCodes.verifySignature(t, signed, hex, from - 1000, System.currentTimeMillis()));

		// The same transaction, rebuilt with badMac, must be refused instead of read.
		tx.badMac = true;
		try {
			lib.getDataFromTdp(Tdp.build(t, tx));
			fail("TDP with a bad MAC read");
		} catch (SecurIDLibException expected) {
		}
	}

	@Test
	public void tokensAreListedRenamedDisabledAndDeleted() throws Exception {
		Store.Token a = token(1);
		Store.Token b = token(1);
		lib.importTokenFromCtf(TokenIssuer.ctf(a, store.bindDeviceId), new byte[0]);
		lib.importTokenFromCtf(TokenIssuer.ctf3(b, store.bindDeviceId), new byte[0]);
		// Padded with spaces; the listing must show the nickname trimmed to Bank.
		lib.setTokenNickname(a.serial, "  Bank  ");
		lib.disableToken(b.serial);
		List<String> listed = new ArrayList<String>();
		for (Enumeration<?> e = lib.getTokenList(); e.hasMoreElements();) {
			TokenMetadata m = (TokenMetadata) e.nextElement();
			listed.add(m.getSerialNumber() + "|" + m.getNickname() + "|" + m.getDisabled());
		}
		// The enumeration's order is not relied on, so entries are sorted before comparing; b has
		// no nickname and shows 1 for disabled.
		listed.sort(null);
		assertEquals(List.of(a.serial + "|Bank|0", b.serial + "||1"), listed);

		lib.deleteToken(a.serial);
		// After the delete only b remains.
		Enumeration<?> e = lib.getTokenList();
		assertEquals(b.serial, ((TokenMetadata) e.nextElement()).getSerialNumber());
		assertTrue(!e.hasMoreElements());
	}

	@Test
	public void aTokenIsProvisionedOverCtkipFromTheLocalEndpoint() throws Exception {
		String url = "http://127.0.0.1:" + backend.port() + "/ctkip";
		Store.Token t = token(1);
		// The activation code maps to the token the endpoint hands out.
		store.activations.put("47110815", t);
		try {
			// An activation code the store does not know must fail with CTKIPException.
			lib.importTokenFromCtkip(url, "99999999", false);
			fail("unknown activation code accepted");
		} catch (CTKIPException expected) {
		}
		assertEquals(t.serial, lib.importTokenFromCtkip(url, "47110815", false));
		// A successful import consumes the activation, leaving the map empty.
		assertTrue(store.activations.isEmpty());
		assertCodes(t);
	}

	@Test
	public void anExpiredAndAnEleventhTokenAreRefused() throws Exception {
		Store.Token old = token(1);
		// Moves the expiry 400 days back, at 86400000 ms per day.
		old.expiry -= 400 * 86400000L;
		try {
			lib.importTokenFromCtf(TokenIssuer.ctf(old, store.bindDeviceId), new byte[0]);
			fail("expired v2 token imported");
		} catch (ExpiredTokenException expected) {
		}
		try {
			// The same expired token as CTF v3 fails with CtfExpiredDeathDateException rather than
			// ExpiredTokenException.
			lib.importTokenFromCtf(TokenIssuer.ctf3(old, store.bindDeviceId), new byte[0]);
			fail("v3 token past its death date imported");
		} catch (CtfExpiredDeathDateException expected) {
		}
		// a token ending within the next interval gives its current code but no next one
		Store.Token ending = token(1);
		ending.expiry = System.currentTimeMillis() + 20000;
		lib.importTokenFromCtf(TokenIssuer.ctf3(ending, store.bindDeviceId), new byte[0]);
		lib.getOtp(ending.serial, PIN.clone());
		try {
			lib.getNextOtp(ending.serial, PIN.clone());
			fail("next code past the expiry given");
		} catch (ExpiredTokenException expected) {
		}

		// Counting: the expired imports added nothing and the ending token is the first, so these
		// nine make ten, and the eleventh CTF import is refused.
		for (int i = 1; i < 10; i++) {
			lib.importTokenFromCtf(TokenIssuer.ctf(token(1), store.bindDeviceId), new byte[0]);
		}
		try {
			lib.importTokenFromCtf(TokenIssuer.ctf(token(1), store.bindDeviceId), new byte[0]);
			fail("eleventh CTF token imported");
		} catch (DatabaseFullException expected) {
		}
		// The limit holds for a file import as well, not only for CTF strings.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "eleventh.rsats");
		Files.write(file.toPath(), TokenIssuer.rsats(token(4), store.bindDeviceId));
		try {
			lib.importTokenFromFile(file.getPath(), new byte[0]);
			fail("eleventh file token imported");
		} catch (DatabaseFullException expected) {
		}
	}
}
