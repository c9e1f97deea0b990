/*
 * Handles the keyboard's "next" action on the password field of the initial setup screen. It
 * closes the soft keyboard and moves focus to the consent check box.
 */
package jp.co.renriza.onetimepassworda;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * 初期設定画面 EditText(パスワード)の入力後の「次へ」を処理するためのリスナー実装クラス。
 * 同意チェックボックスにフォーカスを移す。
 */
class PasswordEditorActionListener implements TextView.OnEditorActionListener {

    final InitActivity activity;
    final CheckBox checkBox;

    PasswordEditorActionListener(InitActivity activity, CheckBox checkBox) {
        this.activity = activity;
        this.checkBox = checkBox;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the "next" action is consumed; other actions are left to the default handling.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            // The window token of the activity's layout names the window whose keyboard is closed;
            // HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED on screen.
            activity.inputMethodManager.hideSoftInputFromWindow(activity.linearLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            // Both flags are set first because, in touch mode, requestFocus does not move focus to
            // a view that is not focusable in touch mode.
            checkBox.setFocusable(true);
            checkBox.setFocusableInTouchMode(true);
            checkBox.requestFocus();
            return true;
        }
        return false;
    }
}
