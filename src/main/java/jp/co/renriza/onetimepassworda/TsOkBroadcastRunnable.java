package jp.co.renriza.onetimepassworda;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

class TsOkBroadcastRunnable implements Runnable {

    /**
     * TsOkTask.
     */
    final TsOkTask task;

    /**
     * Throwable.
     */
    final Throwable cause;

    /**
     * Constructor.
     * @param task TsOkTask
     * @param cause Throwable
     */
    TsOkBroadcastRunnable(final TsOkTask task, final Throwable cause) {

        this.task = task;
        this.cause = cause;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void run() {

        final Intent intent =
                new Intent(TsFragment.class.getName() + "Ok");
        // These extra keys match those used by the Cancel broadcast and read by AddTokenReceiver,
        // so receivers can share the same extraction code.
        intent.putExtra("ChangeFragmentIntentThrowable", this.cause);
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
