package jp.co.renriza.onetimepassworda;

import android.view.View;

/**
 * PIN変更画面のタブ変更用リスナクラス
 */
class ChangePinTabListener implements View.OnClickListener {
    /**
     * フラグメント
     */
    final ChangePinFragment fragment;

    /**
     * コンストラクタ
     * @param fragment フラグメント
     */
    ChangePinTabListener(ChangePinFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Tab index 8 is passed as it stands. This class matches the other two PIN change tab
        // listeners.
        fragment.tabActivity.setTabView(8);
    }
}
