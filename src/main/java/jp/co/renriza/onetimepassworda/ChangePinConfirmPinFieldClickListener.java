/*
 * Hides the tab bar whenever the confirmation PIN field of the change-PIN screen is clicked, by
 * passing View.GONE to the fragment's tabActivity; this listener never shows it again.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;

/**
 * PIN変更画面の確認用PIN入力欄のクリックリスナクラス
 * 入力中はタブバーを非表示(View.GONE)にする
 */
class ChangePinConfirmPinFieldClickListener implements View.OnClickListener {
    /**
     * フラグメント
     */
    final ChangePinFragment fragment;

    /**
     * コンストラクタ
     * @param fragment フラグメント
     */
    ChangePinConfirmPinFieldClickListener(ChangePinFragment fragment) {
        // Only the fragment is stored; its tabActivity is read at each click.
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Hide the tab bar while the new PIN confirmation is being typed.
        fragment.tabActivity.setTabView(View.GONE);
    }
}
