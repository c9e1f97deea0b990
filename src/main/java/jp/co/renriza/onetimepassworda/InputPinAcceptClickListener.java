/*
 * Confirms PIN entry on tap. If the activity's backKeyHandled flag is already set, the tap is
 * ignored. Otherwise the listener sets the flag, hides the soft keyboard, moves focus to the PIN
 * layout and calls acceptPinInput.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 「PINを入力」ボタン押下時の処理を行うリスナークラス
 */
class InputPinAcceptClickListener implements View.OnClickListener {
    /**
     * PIN入力画面アクティビティ
     */
    final InputPinActivity activity;
    /**
     * コンストラクタ
     * @param activity PIN入力画面アクティビティ
     */
    InputPinAcceptClickListener(InputPinActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (this.activity.backKeyHandled) {
            return;
        }
        // This listener never resets the flag, so further taps stay ignored until the activity
        // clears it.
        this.activity.backKeyHandled = true;

        this.activity.inputMethodManager.hideSoftInputFromWindow(
            this.activity.pinLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        this.activity.pinLayout.requestFocus();

        // PIN入力を確定する
        this.activity.acceptPinInput();
    }
}
