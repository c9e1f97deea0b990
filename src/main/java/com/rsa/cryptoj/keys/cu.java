/*
 * On its first call, creates a single-thread executor for two specific Android device and release
 * combinations, then returns that same result, possibly null, on every call.
 */
package com.rsa.cryptoj.keys;

import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Looked up by name through reflection.
public class cu
{
    private static ExecutorService executor;
    private static boolean initialized = false;

    public static synchronized ExecutorService getExecutor()
    {
        if (!initialized)
        {
            // A pool is created only for model "pixel" with release "o", or model "Nexus 9" with a
            // release starting "7.", with model names compared ignoring case. All other devices
            // get null.
            if (Build.MODEL.equalsIgnoreCase("pixel") &&
                    Build.VERSION.RELEASE.equalsIgnoreCase("o"))
            {
                executor = Executors.newFixedThreadPool(1, new PoolThreadFactory());
            }
            else if (Build.MODEL.equalsIgnoreCase("Nexus 9") &&
                Build.VERSION.RELEASE.startsWith("7."))
            {
                executor =
                    Executors.newFixedThreadPool(1, new PoolThreadFactory());
            }
        }

        // Set after the first call whatever the outcome, so the device check never runs again.
        initialized = true;
        return executor;
    }
}
