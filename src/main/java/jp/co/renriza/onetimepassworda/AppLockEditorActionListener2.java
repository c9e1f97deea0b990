/*
 * Handles the keyboard's done action on the app lock screen: guarded by backKeyHandled so it runs
 * once, it hides the keyboard, moves focus to the given layout and returns the result of
 * processRun.
 */
package jp.co.renriza.onetimepassworda;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * AppLockActivity
 * 
 * 入力完了ボタン押下
 */
class AppLockEditorActionListener2 implements TextView.OnEditorActionListener {

	/**
	 * AppLockActivity画面Activity
	 */
	final AppLockActivity activity;

	/**
	 * フォーカス移動先のレイアウト
	 */
	final LinearLayout layout;

	AppLockEditorActionListener2(AppLockActivity activity,
			LinearLayout layout) {
		this.activity = activity;
		this.layout = layout;
	}

	/**
	 * 入力完了ボタンの押下を検知
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			// 2度押し防止
			if (activity.backKeyHandled) {
				// Returning true marks the action consumed, so a repeated done press does nothing
				// further.
				return true;
			}
			activity.backKeyHandled = true;
			// ソフトウェアキーボード非表示
			activity.inputMethodManager.hideSoftInputFromWindow(layout.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
			// フォーカスをレイアウトに移す
			layout.requestFocus();
			return activity.processRun();
		}
		// Other actions return false, leaving them to the default handling.
		return false;
	}
}
