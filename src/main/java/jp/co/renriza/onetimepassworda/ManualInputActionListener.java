package jp.co.renriza.onetimepassworda;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * TS画面の手入力欄で入力完了ボタンが押された時の処理を行うリスナークラス
 * ソフトキーボードを閉じ、手入力欄からフォーカスを外す。
 */
class ManualInputActionListener implements TextView.OnEditorActionListener {
    final TsFragment fragment;

    ManualInputActionListener(TsFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action is consumed; other actions are left to the default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // ソフトキーボードを閉じます。
            this.fragment.tabActivity.closeSoftKeyboad();
            // 手入力欄からフォーカスを外すためにレイアウトにフォーカスを設定します。
            this.fragment.rootView.findViewById(R.id.S60_linear_layout).requestFocus();
            // Returning true consumes DONE, so no default action follows after the keyboard closes
            // and focus moves.
            return true;
        }
        return false;
    }
}
