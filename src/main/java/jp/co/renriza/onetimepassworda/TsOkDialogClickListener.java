/*
 * Handles a button on the TS OK confirmation dialog, and it does not check which button was
 * pressed. It closes the keyboard, dismisses the dialog, removes the showTsOkConfDialog extra from
 * the given intent and runs the fragment's acceptOk.
 */
package jp.co.renriza.onetimepassworda;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * TS画面のOK確認ダイアログのボタン押下時の処理を行うリスナ
 */
class TsOkDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * フラグメント
     */
    final TsFragment fragment;
    /**
     * インテント
     */
    final Intent intent;

    /**
     * コンストラクタ
     * @param fragment フラグメント
     * @param intent インテント
     */
    TsOkDialogClickListener(TsFragment fragment, Intent intent) {
        this.fragment = fragment;
        this.intent = intent;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The extra is removed before acceptOk runs, so the intent no longer carries the dialog
        // flag once processing starts.
        this.fragment.tabActivity.closeSoftKeyboad();
        // ダイアログを閉じる
        dialogInterface.dismiss();
        // インテントからダイアログ表示フラグを削除
        this.intent.removeExtra("showTsOkConfDialog");
        // OK処理を実行する
        this.fragment.acceptOk();
    }
}
