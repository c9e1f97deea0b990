/*
 * Handles taps on the app-lock on/off image in SettingAppLockFragment. Each tap flips the
 * fragment's lockEnabled flag, enables or disables the lock code and confirmation fields to match,
 * swaps the image and shows a message dialog. The tab activity's backKeyHandled flag and its
 * disabled tabs keep out further taps until something clears them, such as TabDialogClickListener.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;

import jp.co.renriza.onetimepassworda.view.ButtonForImage;

class AppLockToggleListener implements View.OnClickListener {
    final SettingAppLockFragment fragment;
    final ButtonForImage toggleImage;

    AppLockToggleListener(SettingAppLockFragment settingAppLockFragment, ButtonForImage buttonForImage) {
        this.fragment = settingAppLockFragment;
        this.toggleImage = buttonForImage;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // A click that arrives while the guard is set is ignored, so a double tap cannot toggle
        // the lock twice.
        if (this.fragment.tabActivity.backKeyHandled) {
            return;
        }
        this.fragment.tabActivity.backKeyHandled = true;
        this.fragment.tabActivity.setTabEnabled(false);
        // Turning the lock off also closes the keyboard and makes both fields unfocusable, so they
        // cannot be edited while the lock is off.
        if (this.fragment.lockEnabled) {
            this.fragment.tabActivity.closeSoftKeyboad();
            this.fragment.lockEnabled = false;
            this.fragment.lockCodeField.setEnabled(false);
            this.fragment.lockCodeField.setFocusable(false);
            this.fragment.lockCodeField.setFocusableInTouchMode(false);
            this.fragment.lockCodeConfirmField.setEnabled(false);
            this.fragment.lockCodeConfirmField.setFocusable(false);
            this.fragment.lockCodeConfirmField.setFocusableInTouchMode(false);
            this.toggleImage.setBackgroundResource(R.drawable.off);
            this.fragment.showErrorDialog(R.string.FORMS19_MSG1, null);
            return;
        }
        this.fragment.lockEnabled = true;
        this.fragment.lockCodeField.setEnabled(true);
        this.fragment.lockCodeField.setFocusable(true);
        this.fragment.lockCodeField.setFocusableInTouchMode(true);
        this.fragment.lockCodeConfirmField.setEnabled(true);
        this.fragment.lockCodeConfirmField.setFocusable(true);
        this.fragment.lockCodeConfirmField.setFocusableInTouchMode(true);
        this.toggleImage.setBackgroundResource(R.drawable.on);
        this.fragment.showErrorDialog(R.string.FORMS19_MSG2, null);
    }
}
