/*
 * Registers the token when the add-token button is tapped. The activity's backKeyHandled flag
 * blocks repeated taps. The listener then hides the soft keyboard, moves focus to the main layout
 * and calls acceptAddToken.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 「トークンを登録」ボタン押下時の処理を行うリスナークラス
 */
class AddTokenAcceptClickListener implements View.OnClickListener {
    /**
     * トークン登録画面アクティビティ
     */
    final AddTokenActivity activity;

    /**
     * コンストラクタ
     * @param activity トークン登録画面アクティビティ
     */
    AddTokenAcceptClickListener(AddTokenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (activity.backKeyHandled) {
            return;
        }
        // The flag is set before any other work, so a second tap returns at the guard above while
        // registration runs. This listener never clears the flag again.
        activity.backKeyHandled = true;

        activity.inputMethodManager.hideSoftInputFromWindow(
            activity.linearLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // Giving focus to the layout takes it off the input fields once the keyboard is hidden.
        activity.linearLayout.requestFocus();

        // トークンを登録する
        activity.acceptAddToken();
    }
}
