/*
 * Handles the keyboard Done action on the app-lock settings screen. It blocks repeat handling with
 * the activity's backKeyHandled flag, disables tab switching, hides the keyboard, moves focus to
 * the layout and returns the result of the fragment's processRun on its root view.
 */
package jp.co.renriza.onetimepassworda;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * [画面]アプリロック設定
 */
class AppLockEditorActionListener implements TextView.OnEditorActionListener {
    final SettingAppLockFragment fragment;
    final LinearLayout layout;

    AppLockEditorActionListener(SettingAppLockFragment settingAppLockFragment,
                                LinearLayout linearLayout) {
        fragment = settingAppLockFragment;
        layout = linearLayout;

    }

    @Override
    public boolean onEditorAction(
            TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        //完了の場合
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (fragment.tabActivity.backKeyHandled) {
                // While an earlier action is still in progress, the event is consumed without
                // repeating the work. This class never resets the flag.
                return true;
            }
            fragment.tabActivity.backKeyHandled = true;
            fragment.tabActivity.setTabEnabled(false);
            //ソフトキーボードを閉じる
            fragment.tabActivity.closeSoftKeyboad();
            layout.requestFocus();
            handled = fragment.processRun(fragment.rootView);

        }
        // Actions other than Done return false, so the default editor handling still applies.
        return handled;
    }
}
