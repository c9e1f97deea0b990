/*
 * Unless the layout's listener reports that a process is already running, a click hides the
 * keyboard and moves focus to the container. It then reapplies the fingerprint state:
 * fingerprintOn when fingerprintStatus is "1", and fingerprintOff otherwise.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

class PinFieldClickListener implements View.OnClickListener {
    final SettingPinAutoInputLayout layout;

    PinFieldClickListener(SettingPinAutoInputLayout settingPinAutoInputLayout) {
        this.layout = settingPinAutoInputLayout;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        if (this.layout.listener.checkMultipleProcess()) {
            return;
        }
        ((InputMethodManager) this.layout.getContext().getSystemService("input_method")).hideSoftInputFromWindow(this.layout.linearLayout.getWindowToken(), 2);
        this.layout.linearLayout.requestFocus();
        // Comparing from the literal sends a null status down the fingerprintOff path instead of
        // throwing.
        if ("1".equals(this.layout.fingerprintStatus)) {
            this.layout.fingerprintOn();
        } else {
            this.layout.fingerprintOff();
        }
    }
}
