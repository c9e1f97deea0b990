/*
 * Hands out module configurations per device. The Java config comes from FipsModuleLoader, and the
 * native config is loaded once, version-checked and cached.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.ModuleConfig;
import com.rsa.crypto.ncm.NativeModuleLoader;

public class ModuleRegistry {
    private static ModuleConfig cachedConfig;
    
    /**
     * PKCS11 shares the native config with Native. Any other value, including null, falls back to
     * getDefaultConfig.
     */
    public static ModuleConfig getConfigForDevice(Device device) {
        if (device == Device.JAVA)
            return getJavaConfig();
        else if (device == Device.NATIVE || device == Device.PKCS11)
            return getNativeConfig();
        else
            return getDefaultConfig();
    }
    
    private static final String loadErrorMessage = "Problem loading Module.";
    
    public static boolean isAvailable() {
        return FipsModuleLoader.isModuleLoaded();
    }

    /**
     * Prefers native whenever it is loaded.
     */
    public static ModuleConfig getDefaultConfig() {
        if (FipsModuleLoader.isNativeLoaded())
            return getNativeConfig();
        return getJavaConfig();
    }

    public static synchronized ModuleConfig getJavaConfig() {
        return FipsModuleLoader.getModuleConfig();
    }

    /**
     * Throws Error when native is not loaded. The first successful call loads and caches the
     * config and attaches the default entropy source. Later calls return the same instance, and
     * synchronization keeps two threads from loading it twice.
     */
    public static synchronized ModuleConfig getNativeConfig() {
        if (!FipsModuleLoader.isNativeLoaded())
            throw new Error("Native not available");
        if (cachedConfig == null) {
            cachedConfig = loadNativeConfig();
            cachedConfig.setEntropySource(EntropySources.getDefault());
        }
        return cachedConfig;
    }

    private static ModuleConfig loadNativeConfig() {
        int level = FipsModuleLoader.getSecurityLevel();
        ModuleConfig cfg;
        // In FIPS140 mode the native module is loaded for the current security level.
        if (FipsModuleLoader.isFips140Mode()) {
            cfg = NativeModuleLoader.load(level);
        }
        else {
            cfg = NativeModuleLoader.load();
        }

        //verify version against supported version
        if (cfg.getVersionDouble() != FipsModuleLoader.getSupportedVersion()) {
        	throw new Error(loadErrorMessage+" NCM has the wrong version.");
        }
        
        return cfg;
    }
}
