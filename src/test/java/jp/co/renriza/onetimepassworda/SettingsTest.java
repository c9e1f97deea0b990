/*
 * Drives the settings tab end to end against the test backend, through the helpers Screens, Start
 * and FirstTokenTest. Each test first reaches the tab from a registered token, then taps and types
 * through one settings screen. It checks both what is shown and the backend's stored token or
 * service data, so a test fails whether the screen or the server state goes wrong. Screens.tapOut
 * returns the Intent a tap sends out of the app, which lets link targets be checked without
 * leaving it.
 */
package jp.co.renriza.onetimepassworda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import backend.Store;
import jp.co.renriza.onetimepassworda.common.TabActivity;

public class SettingsTest extends AppTest {

	/** The first token of user01 named "main", its PIN given, then the settings tab. */
	private void settingsOfFirstToken() throws Exception {
		FirstTokenTest.openCode(backend, "main");
		Screens.tap("設定");
	}

	/**
	 * Tag of the tab shown now; it only works while the top activity is a TabActivity, otherwise
	 * the cast throws.
	 */
	private static String tab() {
		return ((TabActivity) Start.top()).getTabHost().getCurrentTabTag();
	}

	@Test
	public void renameFromSettingsTakesSixteenCharacters() throws Exception {
		settingsOfFirstToken();
		Screens.tap(R.id.S11_btn_change_custom_name);
		// Exactly sixteen full-width characters, nine of text and seven digits, so the bank name
		// and the whole new name must show, joined by a space, both here and on token selection.
		Screens.type(R.id.S28_after_edit, "メイン口座（普通）１２３４５６７");
		Screens.tap(R.id.S28_btn_regist);
		assertTrue(Screens.shows("テスト銀行 メイン口座（普通）１２３４５６７"));
		Screens.tap("トークン選択");
		assertTrue(Screens.shows("テスト銀行 メイン口座（普通）１２３４５６７"));
	}

	@Test
	public void deleteOneTokenThenTheLastOneBackToTheFirstTokenScreen() throws Exception {
		FirstTokenTest.register(backend, "12345678", "user01", "pass1234", "main");
		AddTokenTest.addFromDeepLink(backend, "12345678", "user02", "pass5678", "sub");
		// Adding leaves the token list showing; choosing sub and giving its PIN opens sub, so main
		// is deleted while it is not the open token.
		Screens.tapItem(R.id.S23_list_View, "テスト銀行 sub");
		Screens.type(R.id.S09_et_pin, "5678");
		Screens.tap(R.id.S09_btn_decide);

		Screens.tap("設定");
		Screens.tap(R.id.S11_btn_delete_token);
		Screens.tapItem(R.id.S26_list_view, "テスト銀行 main");
		assertEquals(DeleteTokenConfActivity.class, Start.top().getClass());
		Screens.tap(R.id.S25_btn_delete);
		// Deleting one of two tokens returns to the tabs, and the deleted one is gone from the
		// delete list.
		assertEquals(TabActivity.class, Start.top().getClass());
		Screens.tap(R.id.S11_btn_delete_token);
		assertFalse(Screens.shows("テスト銀行 main"));
		Screens.tapItem(R.id.S26_list_view, "テスト銀行 sub");
		Screens.tap(R.id.S25_btn_delete);
		// Deleting the last token leads to a separate all-deleted screen instead of back to the
		// tabs.
		assertEquals(DeleteTokenConfActivity.AllTokenDeletedActivity.class, Start.top().getClass());
		Screens.tap("次へ");
		assertEquals(InitActivity.class, Start.top().getClass());

		// nothing is left: the next start asks for a first token
		Start.launch(null);
		assertEquals(InitActivity.class, Start.settle().getClass());
	}

	@Test
	public void changePinAtTheBackend() throws Exception {
		settingsOfFirstToken();
		Screens.tap(R.id.S11_btn_change_pin);
		// a wrong current PIN: the backend refuses, the person is told and tries again
		Screens.type(R.id.S12_et_current_pin, "4321");
		Screens.type(R.id.S12_et_new_pin, "567890");
		Screens.type(R.id.S12_et_new_conf_pin, "567890");
		Screens.tap(R.id.S12_btn_send);
		// The current screen's name is the failure message, so a wrong screen shows in the report.
		assertTrue(Start.screen(Start.top()), Screens.shows("PIN変更に失敗しました。(S1A5-G0500)"));
		Screens.tap("OK");
		Screens.type(R.id.S12_et_current_pin, "1234");
		Screens.type(R.id.S12_et_new_pin, "567890");
		Screens.type(R.id.S12_et_new_conf_pin, "567890");
		Screens.tap(R.id.S12_btn_send);
		assertTrue(Screens.shows("PINを変更しました。"));
		// The backend's stored PIN must now be the new one, not just the success text.
		assertEquals("567890", FirstTokenTest.token(backend, "user01").pin);
		Screens.tap("設定へ戻る");
		assertTrue(Screens.shows("PIN変更"));
	}

	@Test
	public void timeSyncSendsTwoConsecutiveCodes() throws Exception {
		settingsOfFirstToken();
		Store.Token token = FirstTokenTest.token(backend, "user01");
		// Skews the backend's copy of the token by seven steps; a sync that worked sets it back to
		// zero, so the 7 only has to differ from 0.
		token.offsetSteps = 7;
		Screens.tap(R.id.S11_btn_syncro);
		Screens.tap("送信");
		assertTrue(Screens.shows("トークンの時刻を同期しました。"));
		assertEquals(0, token.offsetSteps);
		Screens.tap("設定へ戻る");
		assertTrue(Screens.shows("時刻同期"));
	}

	@Test
	public void privacyPolicyFromSettingsGatesTheOtherTabs() throws Exception {
		settingsOfFirstToken();
		Screens.tap(R.id.S11_btn_privacy_policy);
		assertEquals(Start.top().getString(R.string.PRIVACY_POLICY_URL), Screens.tapOut(R.id.privacyPolicyLink).getDataString());
		Screens.tap(R.id.disagreeButton);
		assertTrue(Screens.shows("プライバシーポリシーに同意してください。"));
		Screens.tap("戻る");
		Screens.tap("OTP");
		// While the policy is not agreed, tapping the OTP tab keeps the settings tab and shows the
		// warning again.
		assertEquals("tabIdSetting", tab());
		assertTrue(Screens.shows("プライバシーポリシーに同意してください。"));
		Screens.tap("戻る");
		// Agreeing returns to the settings list, and only then does the OTP tab open.
		Screens.tap(R.id.agreeButton);
		assertTrue(Screens.shows("バージョン情報"));
		Screens.tap("OTP");
		assertEquals("tabIdOtp", tab());
	}

	@Test
	public void versionInfoCopiesAndOpensMailWebSiteAndManual() throws Exception {
		settingsOfFirstToken();
		Screens.tap(R.id.S11_btn_version);
		Store.Service service = backend.store().services.get("12345678");
		// Inquiry text and phone number are read from the store, so they must match whatever the
		// backend holds.
		assertTrue(Screens.shows(service.inquiry));
		assertTrue(Screens.shows(service.phone));
		ClipboardManager clipboard = (ClipboardManager) Start.top().getSystemService(Context.CLIPBOARD_SERVICE);
		// A long press copies the value; the clipboard's first item is read after each press, so
		// the second check proves the web URL replaced the mail address.
		Screens.view(R.id.S22_tv_mail_address_value).performLongClick();
		assertEquals(service.mail, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		Screens.view(R.id.S22_tv_web_site_url_value).performLongClick();
		assertEquals(service.web, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// A plain tap on the same views sends intents instead: SENDTO with a mailto URI for mail,
		// VIEW for the site.
		Intent mail = Screens.tapOut(R.id.S22_tv_mail_address_value);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:" + service.mail, mail.getDataString());
		Intent web = Screens.tapOut(R.id.S22_tv_web_site_url_value);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(service.web, web.getDataString());
		// The title bar's right button opens the manual page kept in the app's string resources.
		Intent manual = Screens.tapOut(R.id.base_btn_title_right);
		assertEquals(Intent.ACTION_VIEW, manual.getAction());
		assertEquals(Start.top().getString(R.string.MANUAL_URL_S22), manual.getDataString());
	}
}
