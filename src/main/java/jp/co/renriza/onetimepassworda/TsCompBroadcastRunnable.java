/*
 * Posts the soft-token complete result as a local broadcast whose action is the TsCompFragment
 * class name. It carries the error, the fragment's result code and its result detail, under the
 * same extra keys that TsCompChangeReceiver reads back.
 */
package jp.co.renriza.onetimepassworda;

import android.content.Intent;

/**
 * ソフトトークンコンプリート処理ブロードキャスト
 */
class TsCompBroadcastRunnable implements Runnable {

    /**
     * The task is held only to reach its fragment and that fragment's tab activity.
     */
    final TsCompUpdateTask task;
    final Throwable error;

    TsCompBroadcastRunnable(TsCompUpdateTask task, Throwable error) {
        this.task = task;
        this.error = error;
    }

    @Override
    public void run() {
        // コンプリートの成否情報を通知する
        Intent myIntent = new Intent(TsCompFragment.class.getName());
        // 例外情報設定
        myIntent.putExtra("ChangeFragmentIntentThrowable",
                error);

        // エラーコード設定
        myIntent.putExtra("ChangeFragmentIntentErrorCode",
                task.fragment.resultCode);

        // エラーコード（サービス情報）設定
        myIntent.putExtra("ChangeFragmentIntentErrorSerial",
                task.fragment.resultDetail);
        // 結果処理に画面遷移させる
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(task.fragment.tabActivity).sendBroadcast(
                myIntent);
    }
}
