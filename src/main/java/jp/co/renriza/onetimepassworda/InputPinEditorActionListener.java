package jp.co.renriza.onetimepassworda;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * PIN入力画面
 * 入力完了ボタン押下時に「決定」ボタンと同じ処理を行うリスナークラス
 */
class InputPinEditorActionListener implements TextView.OnEditorActionListener {
    /**
     * PIN入力画面アクティビティ
     */
    final InputPinActivity activity;

    InputPinEditorActionListener(InputPinActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action is handled; other actions are left to the default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // This reuses the accept button's handling through a new listener, passing the text
            // field as the view; returning true consumes DONE.
            new InputPinAcceptClickListener(this.activity).onClick(v);
            return true;
        }
        return false;
    }
}
