package jp.co.renriza.onetimepassworda;

import android.view.View;

/**
 * PIN変更画面のタブ変更用リスナクラス
 */
class ChangePinTabListenerSecond implements View.OnClickListener {
    /**
     * フラグメント
     */
    final ChangePinFragment fragment;

    /**
     * コンストラクタ
     * @param fragment フラグメント
     */
    ChangePinTabListenerSecond(ChangePinFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Tab index 8 is passed as it stands, the same as in the other PIN change tab listeners.
        fragment.tabActivity.setTabView(8);
    }
}
