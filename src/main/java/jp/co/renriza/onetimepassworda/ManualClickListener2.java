/*
 * Handles the "操作マニュアル" button on the migration-complete screen. It guards against double taps,
 * disables tabs and hides the soft keyboard, then opens the S61 manual URL, showing the A999 error
 * screen with detail part "68" if the browser cannot be opened.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;

import java.util.ArrayList;

import jp.co.renriza.onetimepassworda.common.OtpException;

/**
 * S61 OTPアプリ移行完了の処理.「操作マニュアル」ボタン押下処理
 * 
 */
class ManualClickListener2 implements View.OnClickListener {

	/**
	 * OTPアプリ移行完了 画面Fragment
	 */
	final TsCompFragment fragment;

	ManualClickListener2(TsCompFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * ボタン押下処理
	 * 
	 * @param view
	 *            ビュー
	 */
	@Override
	public void onClick(View view) {
		// 2度押し防止
		if (fragment.tabActivity.backKeyHandled) {
			// Repeat taps are dropped while backKeyHandled is set; this listener only sets it.
			return;
		}
        fragment.tabActivity.backKeyHandled = true;
		// タブ切替無効(背面のタブ選択用)
		fragment.tabActivity.setTabEnabled(false);
		// ソフトウエアキーボード非表示
		fragment.tabActivity.closeSoftKeyboad();
		// ブラウザで操作マニュアルを表示
		String manualURL = fragment.getString(R.string.MANUAL_URL_S61);
		try {
			// On failure the error screen is shown with the same flag pattern as the version
			// screen's manual button.
			fragment.openBrowser(manualURL);
		} catch (OtpException e) {
			// エラー画面に遷移
			ArrayList<String> messageArgument = new ArrayList<String>();
			messageArgument.add(fragment.getErrorDetailCode("A999",
											"99", "68"));
			fragment.showErrorActivity(R.string.SEH_ET6_A999,
							messageArgument, false, false, true, true);
		}
	}
}
