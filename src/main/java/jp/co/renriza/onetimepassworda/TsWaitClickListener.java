/*
 * Starts polling for TS completion on tap. After the tab activity's backKeyHandled guard and
 * disabling tabs, it stores a new TsWaitTask in the fragment's pollingTask and executes it.
 */
package jp.co.renriza.onetimepassworda;

import android.view.View;

/**
 * TS完了待ち画面のボタン押下時の処理を行うリスナ
 */
class TsWaitClickListener implements View.OnClickListener {
    /**
     * フラグメント
     */
    final TsWaitFragment fragment;

    /**
     * コンストラクタ
     * @param fragment フラグメント
     */
    TsWaitClickListener(TsWaitFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (this.fragment.tabActivity.backKeyHandled) {
            return;
        }
        this.fragment.tabActivity.backKeyHandled = true;

        this.fragment.tabActivity.setTabEnabled(false);

        // 完了待ちタスクを開始する
        this.fragment.pollingTask = new TsWaitTask(this.fragment);
        this.fragment.pollingTask.execute();
    }
}
