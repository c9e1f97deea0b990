/*
 * Runs a task's background work on an executor thread, then posts the result to the main thread
 * through a Handler on the main Looper, where PostResultRunnable picks between onPostExecute and
 * onCancelled.
 */
package jp.co.renriza.onetimepassworda.result;

import android.os.Handler;
import android.os.Looper;

class BackgroundWorker implements Runnable {
    Handler handler;
    Throwable result;
    final BaseTask task;

    /* synthetic */ BackgroundWorker(BaseTask baseTask, SyntheticArg syntheticArg) {
        this(baseTask);
    }

    private BackgroundWorker(BaseTask task) {
        this.task = task;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override // java.lang.Runnable
    public void run() {
        this.task.markRunning();
        Void[] parms = new Void[0];
        this.result = this.task.doInBackground(parms);
        this.handler.post(new PostResultRunnable(this));
    }
}
