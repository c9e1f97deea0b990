package com.rsa.cryptoj.keys;

import java.util.concurrent.ThreadFactory;

/**
 * Makes the worker thread of the single-thread pool that cu hands the module loader.
 */
class PoolThreadFactory implements ThreadFactory
{
    /**
     * A plain new Thread takes its daemon flag, priority and group from the thread calling
     * newThread.
     */
    public Thread newThread(Runnable runnable)
    {
        return new Thread(runnable);
    }
}
