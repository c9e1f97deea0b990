/*
 * Runs each task on the main thread by posting it to one Handler shared by all instances, so tasks
 * run later, never inline.
 */
package app.unlock.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

final class MainThreadExecutor implements Executor {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    MainThreadExecutor(byte unused) {}

    @Override
    public final void execute(Runnable runnable) {
        handler.post(runnable);
    }
}
