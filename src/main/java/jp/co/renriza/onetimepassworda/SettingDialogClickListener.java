/*
 * Restores the settings screen after any dialog button is pressed. The which argument is ignored,
 * so every button has the same effect: it clears the repeated-tap flag, removes the
 * showNoBiometricsDialog extra from the app intent and re-enables the tabs.
 */
package jp.co.renriza.onetimepassworda;

import android.content.DialogInterface;

/**
 * 本体設定画面でのDialogでのクリック操作時の制御クラス
 */
class SettingDialogClickListener implements DialogInterface.OnClickListener {

    final SettingFragment fragment;

    SettingDialogClickListener(SettingFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * ボタン操作時の処理
     * @param dialog ダイアログ
     * @param which ボタン識別
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // ボタン連打抑止フラグを解除する「tabActivity.backKeyHandled= false」
        // 生体認証未登録ダイアログ表示フラグを_削除
        // settingsをEnabled状態に変更「tabActivity.setTabEnabled(true)」
        fragment.tabActivity.backKeyHandled = false;
        fragment.tabActivity
                .getAppObj().getIntent().removeExtra("showNoBiometricsDialog");
        fragment.tabActivity.setTabEnabled(true);
    }
}
