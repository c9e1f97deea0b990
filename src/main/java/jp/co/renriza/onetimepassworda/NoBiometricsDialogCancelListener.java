/*
 * Handles a click on the no-biometrics dialog. It clears the activity's backKeyHandled flag,
 * removes the "showNoBiometricsDialog" extra from the app-wide intent and calls the layout
 * listener's noFlag.
 */
package jp.co.renriza.onetimepassworda;

import android.content.DialogInterface;

import jp.co.renriza.onetimepassworda.common.BaseActivity;

class NoBiometricsDialogCancelListener implements DialogInterface.OnClickListener {
    final SettingPinAutoInputLayout layout;

    NoBiometricsDialogCancelListener(SettingPinAutoInputLayout settingPinAutoInputLayout) {
        this.layout = settingPinAutoInputLayout;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        // The layout's activity must be a BaseActivity, or this cast throws ClassCastException.
        BaseActivity baseActivity = (BaseActivity) this.layout.activity;
        baseActivity.backKeyHandled = false;
        baseActivity.getAppObj().getIntent().removeExtra("showNoBiometricsDialog");
        this.layout.listener.noFlag();
    }
}
