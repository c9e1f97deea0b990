/*
 * Registers tokens through the app from a deep link and checks the OTP it shows against the
 * backend's TokenCodes. register goes from the policy screen through the first-token and
 * completion screens to renaming. openCode adds the PIN so that the OTP tab shows, and the other
 * app tests reuse it, register and token to set up their state. assertShowsCode accepts the
 * backend's code for the time before the tap or for now, because an interval may end in between.
 */
package jp.co.renriza.onetimepassworda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;
import backend.Store;
import backend.TokenCodes;
import jp.co.renriza.onetimepassworda.common.TabActivity;

public class FirstTokenTest extends AppTest {

	/** From the deep link through the policy, the first-token screen, the completion and rename screens. */
	static void register(BackendServer backend, String serviceId, String userId, String password, String name)
			throws Exception {
		Start.launch(Uri.parse(backend.deepLink(serviceId, userId)));
		Start.settle();
		Screens.tap(R.id.agreeButton);
		assertEquals(InitActivity.class, Start.top().getClass());
		// the deep link gives the ids: only the password is asked for
		assertEquals(View.GONE, Screens.view(R.id.S01_et_service_id).getVisibility());
		Screens.type(R.id.S01_et_use_password, password);
		Screens.tap(R.id.S01_checkbox);
		Screens.tap(R.id.S01_btn_send);
		assertEquals(InitActivity.InitCompActivity.class, Start.top().getClass());
		Screens.tap("次へ");
		assertEquals(ChangeTokenNameActivity.class, Start.top().getClass());
		Screens.type(R.id.S28_after_edit, name);
		Screens.tap(R.id.S28_btn_regist);
	}

	/** user01's token registered under the name, its PIN entered: the OTP screen. */
	static void openCode(BackendServer backend, String name) throws Exception {
		register(backend, "12345678", "user01", "pass1234", name);
		Screens.type(R.id.S09_et_pin, "1234");
		Screens.tap(R.id.S09_btn_decide);
	}

	/** The user's token on the backend. */
	static Store.Token token(BackendServer backend, String userId) {
		// Returns the first backend token whose user id matches, in the map's iteration order.
		for (Store.Token t : backend.store().tokens.values()) {
			if (t.user.id.equals(userId)) {
				return t;
			}
		}
		throw new AssertionError("no token for " + userId);
	}

	/** The code on the OTP screen, checked against the backend's code for a time between from and now. */
	static String assertShowsCode(BackendServer backend, String userId, long from) throws Exception {
		String shown = Screens.<TextView>view(R.id.S10_tv_otp_code).getText().toString();
		Store.Token t = token(backend, userId);
		// The shown text becomes the failure message.
		assertTrue(shown, shown.equals(TokenCodes.otp(t, from)) || shown.equals(TokenCodes.otp(t, System.currentTimeMillis())));
		return shown;
	}

	@Test
	public void ctfTokenFromDeepLinkIsRenamedAndShowsTheBackendsCode() throws Exception {
		register(backend, "12345678", "user01", "pass1234", "main");
		assertEquals(InputPinActivity.class, Start.top().getClass());
		assertTrue(Screens.shows("テスト銀行 main"));
		Screens.type(R.id.S09_et_pin, "1234");
		// Taken before the tap, so the shown code must match either this time or the time of the
		// check.
		long from = System.currentTimeMillis();
		Screens.tap(R.id.S09_btn_decide);
		assertEquals(TabActivity.class, Start.top().getClass());
		assertEquals("tabIdOtp", ((TabActivity) Start.top()).getTabHost().getCurrentTabTag());
		// The whole shown string must equal the backend's code and also begin with the PIN 1234
		// typed above.
		assertTrue(assertShowsCode(backend, "user01", from).startsWith("1234"));
		assertEquals(1, token(backend, "user01").algorithm);
	}

	@Test
	public void rsatsTokenFromDeepLinkShowsTheBackendsCodeWithoutPin() throws Exception {
		// signer01's token gets an empty name and goes straight to the tab screen with no PIN
		// step; from is taken before registering, since the code can appear during it.
		long from = System.currentTimeMillis();
		register(backend, "87654321", "signer01", "sign1234", "");
		assertEquals(TabActivity.class, Start.top().getClass());
		Screens.tap("OTP");
		assertEquals("tabIdOtp", ((TabActivity) Start.top()).getTabHost().getCurrentTabTag());
		assertShowsCode(backend, "signer01", from);
		// The backend issued it as an algorithm-4 token.
		assertEquals(4, token(backend, "signer01").algorithm);
	}
}
