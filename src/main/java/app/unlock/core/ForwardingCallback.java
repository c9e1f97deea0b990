/*
 * Passes each boolean it receives straight to LockStateRegistry.notifyStateChanged.
 */
package app.unlock.core;

final class ForwardingCallback implements com.google.android.gms.common.api.internal.a_2 {
    @Override
    public final void a(boolean searching) {
        LockStateRegistry.notifyStateChanged(searching);
    }
}
