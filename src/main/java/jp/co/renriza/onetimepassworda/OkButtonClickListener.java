/*
 * Shows the confirmation dialog for the TS screen's OK button. Before the dialog opens, it sets
 * the shared backKeyHandled flag and disables the tabs; a tap while the flag is set does nothing.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;

/**
 * TS画面の「OK」ボタン押下時に確認ダイアログを表示するリスナークラス
 */
class OkButtonClickListener implements View.OnClickListener {
    final TsFragment fragment;

    OkButtonClickListener(TsFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if(!this.fragment.tabActivity.backKeyHandled) {
            this.fragment.tabActivity.backKeyHandled = true;
            this.fragment.tabActivity.setTabEnabled(false);
            this.fragment.showOkConfirmDialog();
        }
    }
}
