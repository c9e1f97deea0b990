package app.unlock.core;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build.VERSION_CODES;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Notifies all registered states once the user unlocks the device.
 */
@TargetApi(VERSION_CODES.N)
final class UnlockReceiver extends BroadcastReceiver
{
    /**
     * Holds at most one receiver per process, so the unlock broadcast is registered once.
     */
    static AtomicReference<UnlockReceiver> instance = new AtomicReference();
    private final Context context;

    UnlockReceiver(Context context) {
        this.context = context;
    }

    /**
     * Registers a single shared receiver for the user unlock broadcast.
     * @param context Context used for registering and later unregistering the receiver.
     */
    static void ensureRegistered(Context context)
    {
        if (instance.get() == null) {
            UnlockReceiver receiver = new UnlockReceiver(context);
            // Only the thread that wins the swap registers; a losing thread drops its unused
            // receiver.
            if (instance.compareAndSet(null, receiver)) {
                context.registerReceiver(receiver, new IntentFilter("android.intent.action.USER_UNLOCKED"));
            }
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        // Holds the registry lock so states cannot be added or removed during iteration.
        synchronized (LockStateRegistry.lock) {
            for (LockStateRegistry lockState : LockStateRegistry.states.values()){
                lockState.onUserUnlocked();
            }
        }

        // Unregisters after the first broadcast, since unlocking happens once per boot; the slot
        // is never cleared.
        this.context.unregisterReceiver(this);
    }
}
