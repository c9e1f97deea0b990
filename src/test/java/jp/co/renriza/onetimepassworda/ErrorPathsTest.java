/*
 * Walks the app's refusal paths starting from user01's deep link. These cover inputs the screens
 * reject before anything is sent, a password the backend rejects, a served minimum version above
 * the app's, a service with no valid days, and a damaged stored token at start-up. refused checks
 * a dialog's text and closes it; firstTokenScreen leaves the app on the first-token screen with
 * the policy agreed and the checkbox ticked. Several tests change the backend's store before
 * launching, so the app meets those settings on its first request.
 */
package jp.co.renriza.onetimepassworda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Paths;

import org.junit.Test;

import android.content.Intent;
import android.net.Uri;

import jp.co.renriza.onetimepassworda.bean.TokenInfo;
import jp.co.renriza.onetimepassworda.common.ErrorActivity;
import jp.co.renriza.onetimepassworda.utils.AppSessionUtils;

public class ErrorPathsTest extends AppTest {

	/** The first-token screen of user01's deep link, the policy agreed. */
	private void firstTokenScreen() throws Exception {
		Start.launch(Uri.parse(backend.deepLink("12345678", "user01")));
		Start.settle();
		Screens.tap(R.id.agreeButton);
		Screens.tap(R.id.S01_checkbox);
	}

	/** The dialog's message is shown; the person closes it. */
	private static void refused(String message) {
		// On failure the assertion reports Start.screen of the top activity, showing what was
		// displayed instead.
		assertTrue(Start.screen(Start.top()), Screens.shows(message));
		Screens.tap("OK");
	}

	@Test
	public void emptyOrMalformedFieldsAreRefusedOnTheScreen() throws Exception {
		firstTokenScreen();
		// Sending with the password field empty is refused on the screen, and the backend store
		// stays without tokens.
		Screens.tap(R.id.S01_btn_send);
		refused("入力内容に誤りがあります。(A911-G0000)");
		assertTrue(backend.store().tokens.isEmpty());

		Screens.type(R.id.S01_et_use_password, "pass1234");
		Screens.tap(R.id.S01_btn_send);
		Screens.tap("次へ");
		// A name over the length limit is refused with A922-G1400; the shorter main is then
		// accepted.
		Screens.type(R.id.S28_after_edit, "メイン口座（普通）１２３４５６７８");
		Screens.tap(R.id.S28_btn_regist);
		refused("文字数が上限を超えています。(A922-G1400)");
		Screens.type(R.id.S28_after_edit, "main");
		Screens.tap(R.id.S28_btn_regist);
		Screens.type(R.id.S09_et_pin, "1234");
		Screens.tap(R.id.S09_btn_decide);
		Screens.tap("設定");
		Screens.tap(R.id.S11_btn_change_custom_name);
		// Renaming from the settings screen to a name with angle brackets is refused with
		// A921-G1400.
		Screens.type(R.id.S28_after_edit, "<main>");
		Screens.tap(R.id.S28_btn_regist);
		refused("使用できない文字が含まれています。(A921-G1400)");
		Screens.tap("戻る");
		Screens.tap(R.id.S11_btn_change_pin);
		Screens.type(R.id.S12_et_current_pin, "1234");
		// A new PIN containing a letter is refused, and the backend still holds PIN 1234
		// afterwards.
		Screens.type(R.id.S12_et_new_pin, "12a4");
		Screens.type(R.id.S12_et_new_conf_pin, "12a4");
		Screens.tap(R.id.S12_btn_send);
		refused("入力内容に誤りがあります。(A912-G0500)");
		assertEquals("1234", FirstTokenTest.token(backend, "user01").pin);
	}

	@Test
	public void wrongPasswordIsRefusedByTheBackend() throws Exception {
		firstTokenScreen();
		Screens.type(R.id.S01_et_use_password, "pass4321");
		Screens.tap(R.id.S01_btn_send);
		// The backend refuses pass4321 with S0B4-G0000; the app stays on InitActivity and no token
		// is created.
		refused("利用パスワードが正しくありません。(S0B4-G0000)");
		assertEquals(InitActivity.class, Start.top().getClass());
		assertTrue(backend.store().tokens.isEmpty());
	}

	@Test
	public void appBelowTheServedVersionIsAskedToUpdate() throws Exception {
		// Set before launch, so the app's first request is answered with a minimum version above
		// the app's own.
		backend.store().minAppVersion = "2.10.0";
		firstTokenScreen();
		Screens.type(R.id.S01_et_use_password, "pass1234");
		Screens.tap(R.id.S01_btn_send);
		assertEquals(ErrorActivity.class, Start.top().getClass());
		assertTrue(Screens.shows("(S0K1-G0000)"));
		// Tapping the error screen's button must start an ACTION_VIEW intent for the app's
		// STORE_URL string.
		Intent store = Screens.tapOut(R.id.SMS_btn_main);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Start.top().getString(R.string.STORE_URL), store.getDataString());
	}

	@Test
	public void expiredTokenIsRefusedAtRegistration() throws Exception {
		// With validDays at 0 the service's token is refused as expired at registration.
		backend.store().services.get("12345678").validDays = 0;
		firstTokenScreen();
		Screens.type(R.id.S01_et_use_password, "pass1234");
		Screens.tap(R.id.S01_btn_send);
		assertEquals(ErrorActivity.class, Start.top().getClass());
		// A007-10: the token library refuses the expired token
		assertTrue(Screens.shows("(A007-G0010)"));
	}

	@Test
	public void brokenTokenAtStartUpIsRoutedToDeletion() throws Exception {
		FirstTokenTest.openCode(backend, "main");
		// the stored token is damaged (a PIN mode out of range); the person quits and starts again
		TokenInfo token = (TokenInfo) AppSessionUtils.loadTokenDetailList().get(0);
		// PIN mode 9 is saved straight into the stored token; the app is then quit and started
		// again.
		token.setPinMode("9");
		AppSessionUtils.saveTokenWithPin(token, null);
		shadowOf(Start.top()).clickMenuItem(0);
		Start.settle();
		Start.launch(null);
		Start.settle();
		assertTrue(Screens.shows(Start.top().getString(R.string.FORMS00_MSG4)));
		Screens.tap("次へ");
		// The start-up message leads to the token list; picking the damaged entry opens deletion,
		// and deleting the only token leaves none.
		Screens.tapItem(R.id.S23_list_View, "壊れたトークン");
		assertEquals(DeleteTokenConfActivity.class, Start.top().getClass());
		Screens.tap(R.id.S25_btn_delete);
		assertEquals(DeleteTokenConfActivity.AllTokenDeletedActivity.class, Start.top().getClass());
		assertTrue(AppSessionUtils.loadTokenDetailList().isEmpty());
	}
}
