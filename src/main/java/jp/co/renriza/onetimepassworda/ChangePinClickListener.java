/*
 * Handles taps on the change button: a repeat tap is ignored, otherwise the tabs are locked, the
 * keyboard is hidden and focus leaves the PIN field before ChangePinFragment.processRun gets the
 * view.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;
import android.widget.LinearLayout;

/**
 * 変更ボタンタップ処理
 *
 */
class ChangePinClickListener implements View.OnClickListener {
	final ChangePinFragment changePinFragment;
	final LinearLayout focusLayout;

	ChangePinClickListener(ChangePinFragment changePinFragment, LinearLayout focusLayout){
		this.changePinFragment = changePinFragment;
		this.focusLayout = focusLayout;
	}

	@Override
	public void onClick(View v) {
		// 後戻りガード対応
		if (changePinFragment.tabActivity.backKeyHandled) {
			return;
		}
		// This is set before any work, so a second tap during processing returns at the guard
		// above.
		changePinFragment.tabActivity.backKeyHandled = true;
		// Tabコントロールを制御
		changePinFragment.tabActivity.setTabEnabled(false);
		// ソフトキーボードを閉じる
		changePinFragment.tabActivity.closeSoftKeyboad();
		// フォーカスをピン番号入力欄から外しておく
		focusLayout.requestFocus();
		// 処理実行
		changePinFragment.processRun(v);
	}
}
