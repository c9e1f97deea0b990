/*
 * Sends the TS update result as a local broadcast whose action is the TsFragment class name plus
 * "Update". It carries the throwable, the error code and sub code, and the fragment's
 * inTsWaitFragment value under IsCancelToUpdate. All values are read from the fragment when run
 * executes.
 */
package jp.co.renriza.onetimepassworda;

import android.content.Intent;

class TsUpdateBroadcaster implements Runnable {
    final TsUpdateTask task;
    final Throwable throwable;

    TsUpdateBroadcaster(TsUpdateTask task, Throwable throwable) {
        this.task = task;
        this.throwable = throwable;
    }

    @Override
    public void run() {
        //結果を渡す
        Intent intent = new Intent(TsFragment.class.getName() + "Update");
        intent.putExtra("ChangeFragmentIntentThrowable", throwable);
        intent.putExtra("ChangeFragmentIntentErrorCode", task.fragment.errorCode);
        intent.putExtra("ChangeFragmentIntentErrorSerial", task.fragment.errorSubCode);
        intent.putExtra("IsCancelToUpdate", task.fragment.inTsWaitFragment);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(task.fragment.tabActivity).sendBroadcast(intent);
    }
}
