/*
 * Toggles the fingerprint setting on a click, after the multiple-process check. When the status is
 * "1", it only shows the off image and asks for confirmation, leaving fingerprintStatus unchanged.
 * Any other value, including null, switches to on at once.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;

class PinToggleClickListener implements View.OnClickListener {
    final SettingPinAutoInputLayout layout;

    PinToggleClickListener(SettingPinAutoInputLayout settingPinAutoInputLayout) {
        this.layout = settingPinAutoInputLayout;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        if (this.layout.listener.checkMultipleProcess()) {
            return;
        }
        if ("1".equals(this.layout.fingerprintStatus)) {
            this.layout.fingerprintButton.setBackgroundResource(R.drawable.off);
            this.layout.listener.showConfirmAlertDialog();
            return;
        }
        // The on path needs no confirmation, and it enables the PIN field in the same step.
        this.layout.fingerprintButton.setBackgroundResource(R.drawable.on);
        this.layout.fingerprintStatus = "1";
        this.layout.pinEditText.setEnabled(true);
        this.layout.listener.noFlag();
    }
}
