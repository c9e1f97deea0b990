/*
 * Runs the PIN change when the keyboard's done action fires on ChangePinFragment. It locks the tab
 * activity with its backKeyHandled flag, disables the tabs and closes the keyboard before
 * delegating to processRun.
 */
package jp.co.renriza.onetimepassworda;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

class PinEditorActionListener implements TextView.OnEditorActionListener {
    /** 本クラスをnewしたフラグメント */
    final ChangePinFragment changePinFrag;
    final LinearLayout linearLayout;

    PinEditorActionListener(ChangePinFragment cpf, LinearLayout linearLayout) {
        changePinFrag = cpf;
        this.linearLayout = linearLayout;
    }

    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        //完了ボタン押下
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            //二重処理防止
            if (changePinFrag.tabActivity.backKeyHandled) {
                // A repeated done action while processing is still consumed, so the editor does
                // nothing else.
                return true;
            }

            // The flag is set and the tabs disabled before processRun, so no second run or tab
            // switch can start meanwhile.
            changePinFrag.tabActivity.backKeyHandled = true;
            changePinFrag.tabActivity.setTabEnabled(false);

            changePinFrag.tabActivity.closeSoftKeyboad();

            //処理を実行
            linearLayout.requestFocus();
            // Focus moves to the layout first so the PIN field loses focus; processRun's result
            // becomes the return value.
            return changePinFrag.processRun(changePinFrag.rootView);

        }
        return false;
    }
}
