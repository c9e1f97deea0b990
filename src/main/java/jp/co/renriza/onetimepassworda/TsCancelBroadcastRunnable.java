package jp.co.renriza.onetimepassworda;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

class TsCancelBroadcastRunnable implements Runnable {

    /**
     * TsAuthTask.
     */
    final TsAuthTask task;

    /**
     * Throwable.
     */
    final Throwable cause;

    /**
     * Constructor.
     * @param task TsAuthTask
     * @param cause Throwable
     */
    TsCancelBroadcastRunnable(final TsAuthTask task, final Throwable cause) {

        this.task = task;
        this.cause = cause;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void run() {

        final Intent intent =
                new Intent(TsFragment.class.getName() + "Cancel");
        // These are the same extra keys that AddTokenReceiver reads, for error code and detail, so
        // a receiver for this action can read them in the same way.
        intent.putExtra("ChangeFragmentIntentThrowable", cause);
        intent.putExtra("ChangeFragmentIntentErrorCode",
            this.task.fragment.errorCode);
        intent.putExtra("ChangeFragmentIntentErrorSerial",
            this.task.fragment.errorSubCode);
        // LocalBroadcastManager delivers only to receivers registered in this app process.
        final LocalBroadcastManager bManager =
                LocalBroadcastManager.getInstance(this.task.fragment.tabActivity);
        bManager.sendBroadcast(intent);
    }
}
