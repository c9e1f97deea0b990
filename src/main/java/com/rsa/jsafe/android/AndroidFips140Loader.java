package com.rsa.jsafe.android;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.CodeSource;

import com.rsa.cryptoj.keys.CmsUtil;

/**
 * Loads the FIPS 140 crypto module on Android. The raw resource handed to load names the module's
 * entry class; FipsModuleLoader then takes the module through getClassLoader, getJarFile and
 * getContext.
 */
public final class AndroidFips140Loader {

    /**
     * All state is static and is read or written only under the class lock. A reader therefore
     * sees all four values from before a load or all of them after it.
     */
    private static boolean loaded;
    private static ClassLoader classLoader;
    private static File jarFile;
    private static Context context;

    private AndroidFips140Loader() {
    }

    public static synchronized boolean isLoaded() {
        return loaded;
    }

    /**
     * Reads the module's entry class name from the raw resource rawId and resolves it.
     */
    public static synchronized void load(Context context, int rawId) {
        String moduleClassName;
        try {
            InputStream in = context.getResources().openRawResource(rawId);
            try {
                // The resource holds only the class name as UTF-8 text. trim drops surrounding
                // whitespace, such as a trailing newline.
                moduleClassName = new String(CmsUtil.readAll(in), StandardCharsets.UTF_8).trim();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new SecurityException("Problem reading the FIPS140 module resource.", e);
        }
        // The module class must be reachable from this class's own loader, which is the loader
        // later handed out by getClassLoader.
        ClassLoader loader = AndroidFips140Loader.class.getClassLoader();
        Class moduleClass;
        try {
            // initialize is false, so the class is found but its static initializers do not run
            // here.
            moduleClass = Class.forName(moduleClassName, false, loader);
        } catch (ClassNotFoundException e) {
            throw new SecurityException("FIPS140 module not found: " + moduleClassName, e);
        }
        // Nothing is stored until the class is found, so a failed load leaves earlier state and
        // loaded as they were. A later successful load replaces all four values.
        AndroidFips140Loader.classLoader = loader;
        // May be null; see locate.
        AndroidFips140Loader.jarFile = locate(moduleClass);
        AndroidFips140Loader.context = context;
        loaded = true;
    }

    /**
     * The file or folder the module class was loaded from, or null when that is not a local file.
     */
    private static File locate(Class moduleClass) {
        CodeSource source = moduleClass.getProtectionDomain().getCodeSource();
        URL location = source == null ? null : source.getLocation();
        // A missing code source, a missing location or a non-file URL each give null.
        if (location == null || !"file".equals(location.getProtocol())) {
            return null;
        }
        try {
            return new File(location.toURI());
        } catch (Exception e) {
            return null;
        }
    }

    public static synchronized ClassLoader getClassLoader() {
        return classLoader;
    }

    public static synchronized File getJarFile() {
        return jarFile;
    }

    public static synchronized Context getContext() {
        return context;
    }
}
