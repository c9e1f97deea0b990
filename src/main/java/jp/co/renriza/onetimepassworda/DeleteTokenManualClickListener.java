/*
 * Opens the S26 operation manual in a browser when its button is pressed on the token-delete
 * screen, and shows the A999 error screen if opening fails. The tab activity's shared
 * backKeyHandled flag stops a second press while the first is handled, and tab switching is
 * disabled first.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;

import java.util.ArrayList;

import support.text.format.util.MessageUtils;
import jp.co.renriza.onetimepassworda.common.OtpException;

/**
 * S26 ワンタイムパスワード削除の処理.「操作マニュアル」ボタン押下
 * 
 */
class DeleteTokenManualClickListener implements View.OnClickListener {

	/**
	 * OTP削除画面Fragment
	 */
	final DeleteTokenFragment fragment;

	DeleteTokenManualClickListener(DeleteTokenFragment fragment) {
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
			return;
		}
		// Set before any work, so a second tap returns at once. This class never clears it.
		fragment.tabActivity.backKeyHandled = true;

		// タブ切替無効(背面のタブ選択用)
		fragment.tabActivity.setTabEnabled(false);

		// ブラウザで操作マニュアルを表示
		String manualURL = fragment.getString(R.string.MANUAL_URL_S26);
		try {
			fragment.openBrowser(manualURL);
		} catch (OtpException e) {
			// エラー画面に遷移
			ArrayList<String> messageArgument = MessageUtils.newList();
			// The detail code is built from parts 99 and 23.
			messageArgument.add(fragment.getErrorDetailCode("A999", "99",
							"23"));
			fragment.showErrorActivity(R.string.SEH_ET6_A999, messageArgument, false, false, true, true);
		}
	}
}
