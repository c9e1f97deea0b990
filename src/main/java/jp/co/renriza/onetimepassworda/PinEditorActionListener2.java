/*
 * When the PIN field's keyboard reports the done action, it hides the soft keyboard, moves focus
 * to the layout's container and calls fingerprintOn.
 */
package jp.co.renriza.onetimepassworda;

import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

class PinEditorActionListener2 implements TextView.OnEditorActionListener {
    final SettingPinAutoInputLayout layout;

    PinEditorActionListener2(SettingPinAutoInputLayout settingPinAutoInputLayout) {
        this.layout = settingPinAutoInputLayout;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // The value 6 is EditorInfo.IME_ACTION_DONE, and every other action passes through
        // untouched.
        if (i == 6) {
            ((InputMethodManager) this.layout.getContext().getSystemService("input_method")).hideSoftInputFromWindow(this.layout.linearLayout.getWindowToken(), 2);
            this.layout.linearLayout.requestFocus();
            this.layout.fingerprintOn();
        }
        // Returning false marks the event as not consumed, so the default editor-action handling
        // still runs.
        return false;
    }
}
