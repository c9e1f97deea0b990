/*
 * Sends the outcome of ChangePinAsyncTask as a local broadcast whose action is ChangePinFragment's
 * class name. The broadcast carries the task's Throwable, the fragment's error code and its
 * sub-code. The sub-code travels under the key ChangeFragmentIntentErrorSerial, which
 * ChangePinResultReceiver reads back.
 */
package jp.co.renriza.onetimepassworda;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

class ChangePinErrorBroadcastRunnable implements Runnable {
    final ChangePinAsyncTask task;
    final Throwable error;

    ChangePinErrorBroadcastRunnable(ChangePinAsyncTask task, Throwable error) {
        super();
        this.task = task;
        this.error = error;
    }

    @Override
    public void run() {
        Intent intent = new Intent(ChangePinFragment.class.getName());
        intent.putExtra("ChangeFragmentIntentThrowable", this.error);
        intent.putExtra("ChangeFragmentIntentErrorCode", this.task.fragment.errorCode);
        intent.putExtra("ChangeFragmentIntentErrorSerial", this.task.fragment.errorSubCode);
        LocalBroadcastManager.getInstance(this.task.fragment.tabActivity).sendBroadcast(intent);
    }
}
