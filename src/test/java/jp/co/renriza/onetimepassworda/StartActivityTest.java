/*
 * Checks what the app does on a cold start, driven through Start.launch and Start.settle, which
 * start the app and return the activity it comes to rest on. One test covers the privacy policy,
 * asked for only on the first start. The other changes a stored CTF and removes that token from
 * the SecurID library, then expects the next start to repair it so the token still shows a code.
 */
package jp.co.renriza.onetimepassworda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.net.Uri;

import com.rsa.securidlib.android.AndroidSecurIDLib;

import jp.co.renriza.onetimepassworda.bean.TokenInfo;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;

public class StartActivityTest extends AppTest {

	@Test
	public void firstStartAsksForThePrivacyPolicyOnceThenGoesOnToTheFirstToken() throws Exception {
		// The deep link names service and user; before agreement the start still stops at the
		// policy.
		Start.launch(Uri.parse(backend.deepLink("12345678", "user01")));
		Activity policy = Start.settle();
		assertEquals(PrivacyPolicyActivity.class, policy.getClass());
		policy.findViewById(R.id.agreeButton).performClick();
		assertEquals(InitActivity.class, Start.settle().getClass());

		// The policy agreed, a second start goes straight on.
		Start.launch(Uri.parse(backend.deepLink("12345678", "user01")));
		assertEquals(InitActivity.class, Start.settle().getClass());
	}

	@Test
	public void ctfWithATrailingAIsRepairedAtStartBesideAnRsatsToken() throws Exception {
		// an RSATS token (no CTF), then a CTF token of a service offering CTF mode only
		backend.store().services.get("12345678").provideAuthMode = "0";
		FirstTokenTest.register(backend, "87654321", "signer01", "sign1234", "");
		Screens.tap("OK"); // the service's caution on its first code
		AddTokenTest.addFromDeepLink(backend, "12345678", "user01", "pass1234", "main");

		// the CTF token's stored CTF gets an extra "A" at its end and the token library lost the token;
		// the RSATS token has no CTF
		for (Object o : AppSessionUtils.loadTokenDetailList()) {
			TokenInfo t = (TokenInfo) o;
			if (t.getCtf() != null) {
				t.setCtf((new String(t.getCtf()) + "A").toCharArray());
				// Writes the changed CTF back to the app's own list, passing a null PIN; the next
				// line removes the same serial from the token library.
				AppSessionUtils.saveTokenWithPin(t, (char[]) null);
				new AndroidSecurIDLib(RuntimeEnvironment.getApplication()).deleteToken(t.getSerialNumber());
			}
		}

		// the person quits; the next start repairs it and asks which token to use
		shadowOf(Start.top()).clickMenuItem(0);
		// Lets the quit finish before a fresh launch without a deep link.
		Start.settle();
		Start.launch(null);
		Start.settle();
		// Two tokens remain after the repair, so the start stops at the list to choose one; the
		// screen name is the failure message.
		assertEquals(Start.screen(Start.top()), SelectTokenActivity.class, Start.top().getClass());
		Screens.tapItem(R.id.S23_list_View, "テスト銀行 main");
		Screens.type(R.id.S09_et_pin, "1234");
		// Noted before the PIN is sent and handed to assertShowsCode with the user, which returns
		// the shown code.
		long from = System.currentTimeMillis();
		Screens.tap(R.id.S09_btn_decide);
		// The shown code must begin with the PIN typed above, 1234.
		assertTrue(FirstTokenTest.assertShowsCode(backend, "user01", from).startsWith("1234"));
	}
}
