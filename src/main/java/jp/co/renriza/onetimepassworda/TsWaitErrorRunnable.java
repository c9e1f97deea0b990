package jp.co.renriza.onetimepassworda;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * TS完了待ち画面へ結果を通知するランナブル
 */
class TsWaitErrorRunnable implements Runnable {
    /**
     * タスク
     */
    final TsWaitTask task;
    /**
     * スロバブル
     */
    final Throwable throwable;

    /**
     * コンストラクタ
     * @param task タスク
     * @param throwable スロバブル
     */
    TsWaitErrorRunnable(TsWaitTask task, Throwable throwable) {
        this.task = task;
        this.throwable = throwable;
    }

    @Override
    public void run() {
        // 結果をブロードキャストで通知する
        Intent intent = new Intent(TsWaitFragment.class.getName());
        intent.putExtra("ChangeFragmentIntentThrowable", throwable);
        intent.putExtra("ChangeFragmentIntentErrorCode",
            this.task.waitFragment.resultCode);
        intent.putExtra("ChangeFragmentIntentErrorSerial",
            this.task.waitFragment.resultDetail);

        // The broadcast is sent through the LocalBroadcastManager instance obtained from the tab activity.
        LocalBroadcastManager.getInstance(this.task.waitFragment.tabActivity).sendBroadcast(intent);
    }
}
