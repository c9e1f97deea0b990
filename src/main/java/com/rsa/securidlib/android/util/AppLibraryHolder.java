package com.rsa.securidlib.android.util;

import com.rsa.securidlib.ctf.DebugLog;

/**
 * Provides the shared <code>DebugLog</code> instance, tagged for the app.
 */
public final class AppLibraryHolder {

    /**
     * Sets the app tag and returns the shared instance.
     * 
     * @return DebugLog instance
     */
    public static DebugLog getLibrary() {
        // The tag is set on every call, so it always reads "securidapp" after this returns.
        DebugLog.setTag("securidapp");
        return DebugLog.getInstance();
    }
}
