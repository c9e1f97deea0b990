/*
 * Handles a click on the no-biometrics dialog by opening the device's system settings screen with
 * the "android.settings.SETTINGS" action. It then clears backKeyHandled and removes the
 * "showNoBiometricsDialog" extra from the app-wide intent, but unlike the cancel listener it does
 * not call noFlag.
 */
package jp.co.renriza.onetimepassworda;

import android.content.DialogInterface;
import android.content.Intent;

import jp.co.renriza.onetimepassworda.common.BaseActivity;

class NoBiometricsDialogListener implements DialogInterface.OnClickListener {
    final SettingPinAutoInputLayout layout;

    NoBiometricsDialogListener(SettingPinAutoInputLayout settingPinAutoInputLayout) {
        this.layout = settingPinAutoInputLayout;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        BaseActivity baseActivity = (BaseActivity) this.layout.activity;
        Intent intent = new Intent();
        intent.setAction("android.settings.SETTINGS");
        baseActivity.startActivity(intent);
        baseActivity.backKeyHandled = false;
        baseActivity.getAppObj().getIntent().removeExtra("showNoBiometricsDialog");
    }
}
