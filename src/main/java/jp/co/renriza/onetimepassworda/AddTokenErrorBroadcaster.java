/*
 * Turns the outcome of a token-add request into a local broadcast addressed to the
 * AddTokenFragment class name. It is a Runnable so the task can post it to the main looper once it
 * finishes. The error code and detail are read from the fragment when run executes, not when the
 * object is built.
 */
package jp.co.renriza.onetimepassworda;

import android.content.Intent;

/**
 * トークン追加の結果をAddTokenFragmentへ通知する
 */
class AddTokenErrorBroadcaster implements Runnable {
    final AddTokenTask2 task;
    final Throwable throwable;

    AddTokenErrorBroadcaster(AddTokenTask2 task, Throwable throwable) {
        this.task = task;
        this.throwable = throwable;
    }

    @Override
    public void run() {
        //Errorを渡す
        Intent intent = new Intent(AddTokenFragment.class.getName());
        intent.putExtra("ChangeFragmentIntentThrowable", throwable);
        intent.putExtra("ChangeFragmentIntentErrorCode", task.fragment.resultCode);
        intent.putExtra("ChangeFragmentIntentErrorSerial", task.fragment.resultDetail);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(task.fragment.tabActivity).sendBroadcast(intent);
    }
}
