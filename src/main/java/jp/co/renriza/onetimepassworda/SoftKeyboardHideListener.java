/*
 * When tapped, hides the soft keyboard for AppLockActivity, moves focus to the given layout so no
 * input field keeps it, and then calls processRun. backKeyHandled blocks repeat taps.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;
import android.widget.LinearLayout;

class SoftKeyboardHideListener implements View.OnClickListener {
    final LinearLayout layout;
    final AppLockActivity activity;

    SoftKeyboardHideListener(AppLockActivity appLockActivity, LinearLayout linearLayout) {
        this.activity = appLockActivity;
        this.layout = linearLayout;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        if (this.activity.backKeyHandled) {
            return;
        }
        this.activity.backKeyHandled = true;
        // The flag 2 is InputMethodManager.HIDE_NOT_ALWAYS.
        this.activity.inputMethodManager.hideSoftInputFromWindow(this.layout.getWindowToken(), 2);
        this.layout.requestFocus();
        this.activity.processRun();
    }
}
