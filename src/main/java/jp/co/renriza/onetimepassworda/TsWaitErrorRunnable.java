package jp.co.renriza.onetimepassworda;

import android.content.Intent;

import a.k.a.d_2;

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

        // The broadcast is sent through the d_2 instance obtained from the tab activity.
        d_2.a(
            this.task.waitFragment.tabActivity).a(intent);
    }
}
