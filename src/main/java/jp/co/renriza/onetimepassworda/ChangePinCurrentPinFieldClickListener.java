/*
 * Hides the tab bar whenever the current-PIN field of the change-PIN screen is clicked, by passing
 * View.GONE to the fragment's tabActivity; this listener never shows it again.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;

/**
 * PIN変更画面の現在のPIN入力欄のクリックリスナクラス
 * 入力中はタブバーを非表示(View.GONE)にする
 */
class ChangePinCurrentPinFieldClickListener implements View.OnClickListener {
    /**
     * フラグメント
     */
    final ChangePinFragment fragment;

    /**
     * コンストラクタ
     * @param fragment フラグメント
     */
    ChangePinCurrentPinFieldClickListener(ChangePinFragment fragment) {
        // Only the fragment is stored; its tabActivity is read at each click.
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Hide the tab bar while the current PIN is being typed.
        fragment.tabActivity.setTabView(View.GONE);
    }
}
