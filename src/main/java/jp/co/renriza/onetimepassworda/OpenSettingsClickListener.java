/*
 * Opens the device's system settings screen from the dialog shown when no biometric authentication
 * is set. It then re-enables back-key handling and removes the extra that asks for that dialog, so
 * the dialog is not requested again.
 */
package jp.co.renriza.onetimepassworda;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * 生体認証未設定ダイアログのボタンを押下すると、
 * 端末の設定画面を開くリスナー
 */
class OpenSettingsClickListener implements DialogInterface.OnClickListener {
    final InputPinActivity activity;

    OpenSettingsClickListener(final InputPinActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        //設定画面遷移
        final Intent intent = new Intent();
        intent.setAction(Settings.ACTION_SETTINGS);
        activity.startActivity(intent);
        // The flag is cleared so the activity accepts input again when the user returns.
        activity.backKeyHandled = false;
        // The extra is removed from the app object's stored intent, not from the activity's own
        // intent.
        activity.getAppObj().getIntent().removeExtra("showNoBiometricsDialog");
    }
}
