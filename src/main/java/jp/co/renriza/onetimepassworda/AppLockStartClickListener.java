/*
 * Starts the fragment's app-lock process on a click. It passes the same backKeyHandled guard,
 * disables tabs, closes the soft keyboard and moves focus to the layout, then hands the fragment's
 * root view to processRun.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;
import android.widget.LinearLayout;

class AppLockStartClickListener implements View.OnClickListener {
    final LinearLayout linearLayout;
    final SettingAppLockFragment fragment;

    AppLockStartClickListener(SettingAppLockFragment settingAppLockFragment, LinearLayout linearLayout) {
        this.fragment = settingAppLockFragment;
        this.linearLayout = linearLayout;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // Returns at once while an earlier action still holds the flag.
        if (this.fragment.tabActivity.backKeyHandled) {
            return;
        }
        this.fragment.tabActivity.backKeyHandled = true;
        this.fragment.tabActivity.setTabEnabled(false);
        this.fragment.tabActivity.closeSoftKeyboad();
        this.linearLayout.requestFocus();
        this.fragment.processRun(this.fragment.rootView);
    }
}
