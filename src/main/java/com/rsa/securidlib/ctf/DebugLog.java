/*
 * Provides a lazily created shared instance, a settable static tag and an isDebug switch that
 * always reports false.
 */
package com.rsa.securidlib.ctf;

public final class DebugLog {
    private static DebugLog instance;
    public static String tag = "sdk";
    public String label = "";

    public static boolean isDebug() {
        return false;
    }

    public static DebugLog getInstance() {
        if (instance == null) {
            instance = new DebugLog();
        }
        return instance;
    }

    public static void setTag(String t) {
        tag = t;
    }
}
