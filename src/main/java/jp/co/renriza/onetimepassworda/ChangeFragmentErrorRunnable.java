/*
 * Reports a SyncroTask failure by sending a local broadcast whose action is the SyncroConfFragment
 * class name. The broadcast carries the throwable and the fragment's error code and sub-code under
 * fixed extra keys, so only receivers registered for that action and those key names get it.
 */
package jp.co.renriza.onetimepassworda;

import android.content.Intent;

class ChangeFragmentErrorRunnable implements Runnable {
    final SyncroTask fragmentHolder;
    final Throwable throwable;

    ChangeFragmentErrorRunnable(SyncroTask syncroTask, Throwable th) {
        this.fragmentHolder = syncroTask;
        this.throwable = th;
    }

    @Override // java.lang.Runnable
    public void run() {
        Intent intent = new Intent(SyncroConfFragment.class.getName());
        intent.putExtra("ChangeFragmentIntentThrowable", this.throwable);
        intent.putExtra("ChangeFragmentIntentErrorCode", this.fragmentHolder.fragment.errorCode);
        intent.putExtra("ChangeFragmentIntentErrorSerial", this.fragmentHolder.fragment.errorSubCode);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this.fragmentHolder.fragment.tabActivity).sendBroadcast(intent);
    }
}
