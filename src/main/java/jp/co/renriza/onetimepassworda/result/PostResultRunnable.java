/*
 * Runs on the main thread after the background work ends: it calls onPostExecute with the worker's
 * result unless the task's cancelled flag is set, in which case only onCancelled runs.
 */
package jp.co.renriza.onetimepassworda.result;

class PostResultRunnable implements Runnable {
    final BackgroundWorker worker;

    PostResultRunnable(BackgroundWorker worker) {
        this.worker = worker;
    }

    @Override // java.lang.Runnable
    public void run() {
        if (!this.worker.task.cancelled) {
            BaseTask baseTask = this.worker.task;
            BackgroundWorker backgroundWorker = this.worker;
            baseTask.onPostExecute(backgroundWorker.result);
            return;
        }
        this.worker.task.onCancelled();
    }
}
