/*
 * Drives the app's screens to add a second one-time password token, once from a backend deep link
 * and once from the settings tab. It then checks that each token can be chosen and shows its own
 * code. addFromDeepLink is static and package-level so it can serve as a step elsewhere; it
 * asserts each screen along the way and leaves the app on whatever screen follows registration.
 */
package jp.co.renriza.onetimepassworda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.net.Uri;

import backend.BackendServer;

public class AddTokenTest extends AppTest {

	/** A further token from its deep link through the add-token screen, the completion and rename screens. */
	static void addFromDeepLink(BackendServer backend, String serviceId, String userId, String password, String name)
			throws Exception {
		// The link carries the service and user ids, so only the password is typed on the
		// add-token screen.
		Start.launch(Uri.parse(backend.deepLink(serviceId, userId)));
		Start.settle();
		assertEquals(AddTokenActivity.class, Start.top().getClass());
		Screens.type(R.id.S24_et_use_password, password);
		Screens.tap(R.id.S24_checkbox);
		Screens.tap(R.id.S24_btn_send);
		assertEquals(AddTokenActivity.AddTokenCompActivity.class, Start.top().getClass());
		// The completion screen's 次へ button leads to the rename screen, where the typed name
		// becomes part of the token's list label.
		Screens.tap("次へ");
		Screens.type(R.id.S28_after_edit, name);
		Screens.tap(R.id.S28_btn_regist);
	}

	@Test
	public void secondTokenFromDeepLinkThenSelectedAtStart() throws Exception {
		FirstTokenTest.register(backend, "12345678", "user01", "pass1234", "main");
		addFromDeepLink(backend, "12345678", "user02", "pass5678", "sub");
		assertEquals(SelectTokenActivity.class, Start.top().getClass());

		// the next start, from the icon, asks which of the two tokens to use
		Start.launch(null);
		Start.settle();
		assertEquals(SelectTokenActivity.class, Start.top().getClass());
		Screens.tapItem(R.id.S23_list_View, "テスト銀行 sub");
		assertTrue(Screens.shows("テスト銀行 sub"));
		Screens.type(R.id.S09_et_pin, "5678");
		// Taken just before the tap that shows the code, and passed to assertShowsCode together
		// with the user whose code is expected.
		long from = System.currentTimeMillis();
		Screens.tap(R.id.S09_btn_decide);
		assertTrue(FirstTokenTest.assertShowsCode(backend, "user02", from).startsWith("5678"));
	}

	@Test
	public void secondTokenFromTheSettingsTabThenSelectedInTheSelectTab() throws Exception {
		FirstTokenTest.openCode(backend, "main");
		Screens.tap("設定");
		Screens.tap(R.id.S11_btn_add_token);
		Screens.type(R.id.S24_et_service_id, "87654321");
		Screens.type(R.id.S24_et_user_id, "signer01");
		Screens.type(R.id.S24_et_use_password, "sign1234");
		Screens.tap(R.id.S24_checkbox);
		Screens.tap(R.id.S24_btn_send);
		assertEquals(AddTokenActivity.AddTokenCompActivity.class, Start.top().getClass());
		Screens.tap("次へ");
		// No name is typed on the rename screen, so this token is listed by its service name
		// alone.
		Screens.tap(R.id.S28_btn_regist);
		assertEquals(SelectTokenActivity.class, Start.top().getClass());
		long from = System.currentTimeMillis();
		Screens.tapItem(R.id.S23_list_View, "Signing Service");
		Screens.tap("OTP");
		assertTrue(Screens.shows("Signing Service"));
		FirstTokenTest.assertShowsCode(backend, "signer01", from);

		Screens.tap("トークン選択");
		Screens.tapItem(R.id.S23_list_View, "テスト銀行 main");
		// Choosing the first token again asks for its PIN before its code is shown.
		assertEquals(InputPinActivity.class, Start.top().getClass());
		Screens.type(R.id.S09_et_pin, "1234");
		from = System.currentTimeMillis();
		Screens.tap(R.id.S09_btn_decide);
		assertTrue(Screens.shows("テスト銀行 main"));
		FirstTokenTest.assertShowsCode(backend, "user01", from);
	}
}
