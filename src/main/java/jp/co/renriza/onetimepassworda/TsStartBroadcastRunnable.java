/*
 * Sends the soft-token change result as a local broadcast whose action is the TsStartFragment
 * class name. It carries the error, the fragment's status and detail codes, and a tsChangedFlg
 * extra that is always true.
 */
package jp.co.renriza.onetimepassworda;

import android.content.Intent;

/**
 * ソフトトークン変更処理結果ブロードキャスト
 */
class TsStartBroadcastRunnable implements Runnable {

    /**
     * The task is used only to reach its fragment, whose statusCode and detailCode fill the error
     * extras.
     */
    final TsStartChangeTask task;
    final Throwable error;

    TsStartBroadcastRunnable(TsStartChangeTask task, Throwable error) {
        this.task = task;
        this.error = error;
    }

    @Override
    public void run() {
        // 「TsStartFragment」を破棄⇛「TsWaitFragment」へ画面切替
        Intent myIntent = new Intent(TsStartFragment.class.getName());
        // ソフトトークン値切替フラグ設定
        myIntent.putExtra("tsChangedFlg", true);
        // 例外情報設定
        myIntent.putExtra(
                "ChangeFragmentIntentThrowable", error);
        // エラーコード設定
        myIntent.putExtra(
                "ChangeFragmentIntentErrorCode",
                task.fragment.statusCode);
        // エラーコード（サービス情報）設定
        myIntent.putExtra(
                "ChangeFragmentIntentErrorSerial",
                task.fragment.detailCode);
        // 「TsStartFragment」を破棄⇛「TsWaitFragment」へ画面切替
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(task.fragment.tabActivity).sendBroadcast(myIntent);
    }
}
