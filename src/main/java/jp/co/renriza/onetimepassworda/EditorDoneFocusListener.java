/*
 * Handles the "next" action from the password field on the token-add screen. It hides the soft
 * keyboard using the activity's inputMethodManager and the window token of its linearLayout, then
 * gives focus to the agreement check box.
 */
package jp.co.renriza.onetimepassworda;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * EditText(パスワード)の入力後の「次へ」を処理するためのリスナー実装クラス。
 * 同意チェック欄フォーカス設定
 * ①同意チェックボックスのfocusableModeをtrueに。
 * 本クラスはAddTokenActivityのフィールドにアクセスする。
 */
class EditorDoneFocusListener implements TextView.OnEditorActionListener {
    /** トークン追加メイン*/
    final AddTokenActivity at;
    /** 同意のチェックボックス */
    final CheckBox cbAddToken;

    /**
     * コンストラクタ
     */
    EditorDoneFocusListener(final AddTokenActivity at, final CheckBox cb) {
        this.at = at;
        this.cbAddToken = cb;
    }

    /**
     * 「次へ」を処理するリスナー
     * 「次へ」の際に、同意チェックボックスにフォーカス
     */
    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        // Only IME_ACTION_NEXT is handled, and returning true consumes it so the default
        // next-field move does not happen.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            // HIDE_NOT_ALWAYS leaves the keyboard visible if the user opened it explicitly.
            at.inputMethodManager.hideSoftInputFromWindow(at.linearLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            cbAddToken.setFocusable(true);
            cbAddToken.setFocusableInTouchMode(true);
            cbAddToken.requestFocus();
            return true;
        }
        // Every other action returns false and keeps the editor's default handling.
        return false;
    }
}
