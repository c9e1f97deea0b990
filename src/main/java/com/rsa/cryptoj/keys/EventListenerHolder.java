/*
 * Keeps one process-wide crypto-object event listener. It is either set explicitly or resolved
 * lazily, once, from the logger name that FipsModuleLoader supplies. Both paths synchronize on the
 * class, and the initialized flag makes lazy resolution happen at most once.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.log.CryptoObjectEventListener;
import com.rsa.jsafe.log.DefaultCryptoObjectEventListener;

public class EventListenerHolder {
    private static CryptoObjectEventListener listener;
    private static boolean initialized;
    
    /**
     * Marks the holder initialized, so a later getListener never replaces the explicit choice,
     * including an explicit null.
     */
    public synchronized static void setListener(CryptoObjectEventListener listener) {
        EventListenerHolder.listener = listener;
        EventListenerHolder.initialized = true;
    }
    
    public static boolean hasListener() {
        return getListener() != null;
    }
    
    /**
     * The flag is set before the lookup is attempted, so a missing name, a class that is not a
     * listener, or any Throwable during loading yields null on this call and on every later call.
     * Only setListener can change that afterwards.
     */
    public synchronized static CryptoObjectEventListener getListener() {
        if (listener != null)
            return listener;
        if (initialized)
            return null;
        initialized = true;
        try {
            String loggerClassName = FipsModuleLoader.getLoggerName();
            if (loggerClassName == null)
                return null;
            // The name "default" selects the built-in listener without reflection.
            if (loggerClassName.equals("default")) {
                CryptoObjectEventListener l = new DefaultCryptoObjectEventListener();
                listener = l;
                return l;
            }
            Class loggerClass = Class.forName(loggerClassName);
            Object o = loggerClass.newInstance();
            if (!(o instanceof CryptoObjectEventListener)) {
                return null;
            }
            CryptoObjectEventListener l = (CryptoObjectEventListener)o;
            listener = l;
            return l;
        }
        catch(Throwable t) {
            return null;
        }
    }
}
