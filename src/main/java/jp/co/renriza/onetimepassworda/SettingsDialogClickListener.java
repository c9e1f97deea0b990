/*
 * Opens the device's system Settings screen for whichever dialog button is pressed, since which is
 * not checked. It then resets the double-tap flag and removes the showNoBiometricsDialog extra
 * from the intent held by the app object.
 */
package jp.co.renriza.onetimepassworda;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * 端末の設定画面を表示する
 */
class SettingsDialogClickListener implements
		DialogInterface.OnClickListener {

	/** 
	 * 設定画面Fragment 
	 */
	final SettingFragment fragment;

	SettingsDialogClickListener(SettingFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * 端末の設定画面を表示する
	 * 
	 * @param dialog
	 *            ダイアログ
	 * @param which
	 *            押したボタン
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_SETTINGS);
		fragment.startActivity(intent);
		// Reset to false, so the next tap's double-tap check on this tab activity passes.
		fragment.tabActivity.backKeyHandled = false;
		fragment.tabActivity.getAppObj().getIntent().removeExtra(
						"showNoBiometricsDialog");
	}
}
