/*
 * Handles the "操作マニュアル" button on the app version screen. It drops repeat taps using the tab
 * activity's backKeyHandled flag and disables tab switching. It then opens the S22 manual URL in a
 * browser through the fragment, and shows the A999 error screen if that fails.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;

import java.util.ArrayList;

import support.text.format.util.MessageUtils;
import jp.co.renriza.onetimepassworda.common.OtpException;

/**
 * OTPアプリバージョン情報
 * 
 * 「操作マニュアル」ボタン押下
 */
class AppVersionManualClickListener implements View.OnClickListener {

	/** バージョン情報表示画面Fragment */
	final AppVersionInfoFragment fragment;

	AppVersionManualClickListener(AppVersionInfoFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * ブラウザの画面を表示
	 * 
	 * @param view
	 *            ビュー
	 */
	@Override
	public void onClick(View view) {
		// 2度押し防止
		if (fragment.tabActivity.backKeyHandled) {
			// This listener only sets the flag and never clears it, so every later tap is ignored
			// until other code resets it.
			return;
		}
		fragment.tabActivity.backKeyHandled = true;
		// タブ切替無効(背面のタブ選択用)
		fragment.tabActivity.setTabEnabled(false);
		// ブラウザで操作マニュアルを表示
		String manualURL = fragment.getString(R.string.MANUAL_URL_S22);
		try {
			fragment.openBrowser(manualURL);
		} catch (OtpException e) {
			// エラー画面に遷移
			ArrayList<String> messageArgument = MessageUtils.newList();
			// The fragment builds the detail code from fixed parts; "04" is this button's own last
			// part, while the migration-complete manual button passes "68".
			messageArgument.add(fragment.getErrorDetailCode(
							"A999",
							"99", "04"));
			fragment.showErrorActivity(R.string.SEH_ET6_A999,
							messageArgument, false, false, true, true);
		}
	}
}
