package jp.co.renriza.onetimepassworda;

import android.view.View;

/**
 * [画面]削除確認
 * 戻るボタン押下処理
 */
class BackClickListener implements View.OnClickListener {
    final DeleteTokenConfActivity activity;

    BackClickListener(DeleteTokenConfActivity activity) {
        this.activity = activity;
    }

    /**
     * Both the back button and its title-bar button go through the same handler, so they behave
     * the same way.
     */
    @Override
    public void onClick(View view) {
        //戻るボタン押下処理
        activity.onClickForTitileLeftBtn();
    }
}
