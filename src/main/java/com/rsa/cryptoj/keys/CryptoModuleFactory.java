/*
 * Builds the crypto modules that callers receive and caches some of them. Each one is an
 * ObservedCryptoModule that pairs a device module with the algorithm policy for a mode. getModule
 * is the central method: it applies the role rule, then takes the Java, native or other-device
 * path chosen by the Device argument and the FipsModuleLoader state. The synchronized init methods
 * build modes 0 to 2 once and store them in a shared map; the other paths build a fresh module on
 * every call. The readiness flags are read and written only inside those synchronized methods.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.FIPS140Context;
import com.rsa.crypto.ModuleConfig;
import com.rsa.crypto.ncm.NativeModuleConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CryptoModuleFactory {
    /**
     * Set once initNativeModules has built native entries. In FIPS 140 mode this flag alone stops
     * a rebuild; outside that mode the key for the caller's mode must also be present.
     */
    private static boolean nativeReady;
    /**
     * Set after the first initJavaModules call, so the Java entries are built from whichever
     * context arrives first and later contexts never change them.
     */
    private static boolean javaReady;
    private static final String NATIVE_UNAVAILABLE_MESSAGE = "Native library not available";
    /**
     * Holds ObservedCryptoModule values under "<mode name>/Java" and "<mode name>/Native". It is a
     * ConcurrentHashMap so that getModule can read it outside the init locks.
     */
    private static Map modules = new ConcurrentHashMap();

    /**
     * When the device type string already matches, the module is returned as is. Otherwise the
     * module must be an ObservedCryptoModule, because its policy's context is reused to fetch a
     * module for the new device.
     */
    public static CryptoModule toDevice(CryptoModule module, Device device) {
        if (device.toString().equals(module.getDeviceType())) {
            return module;
        }
        return getModule(((ObservedCryptoModule) module).getSecurityContext(), device);
    }

    public static CryptoModule getDefaultModule(SecurityContext context) {
        Device device = FipsModuleLoader.isNativeLoaded() ? Device.NATIVE : Device.JAVA;
        return getModule(context, device);
    }

    /**
     * Tries devices in list order and returns the first getModule result. Only ModuleException is
     * skipped, so a SecurityException from the role check ends the search. Example: with [NATIVE,
     * JAVA] and no native library, NATIVE throws and the Java module is returned.
     */
    public static CryptoModule getFirstAvailableModule(SecurityContext context, List deviceList) {
        for (Iterator itr = deviceList.iterator(); itr.hasNext();) {
            try {
                return getModule(context, (Device) itr.next());
            } catch (final ModuleException ignored) {
            }
        }
        throw new ModuleException("No devices available.");
    }

    private static AlgorithmPolicy getDeviceSettings(int mode, Device device) {
        // Mode 1 gets the shared no-op policy and mode 2 the SSL FIPS policy; mode 0, or any other
        // value such as 7, gets the plain FIPS policy.
        switch (mode) {
            case 0:
                return new FipsAlgorithmPolicy(device);
            case 1:
                return NoOpSettings.INSTANCE;
            case 2:
                return new SslFipsAlgorithmPolicy(device);
            default:
                return new FipsAlgorithmPolicy(device);
        }
    }

    /** Creates an ObservedCryptoModule on the PKCS11 device for the given mode.
     * @param mode - The desired mode of operation.
     * @return A new ObservedCryptoModule.
     */
    public static ObservedCryptoModule createModuleByLevel(final int mode, String role, String auth, char[] cert){
        // The cast requires the native config to be a NativeModuleConfig. The policy is built for
        // PKCS11 even though the module comes from the native configuration.
        ModuleConfig cfg = ModuleRegistry.getNativeConfig();
        CryptoModule _module = ((NativeModuleConfig)cfg).newCryptoModuleForMode(mode, role, auth, cert);
        Device device = Device.PKCS11;
        AlgorithmPolicy settings = getDeviceSettings(mode, device);
        return new ObservedCryptoModule(_module, settings);
    }

    public static ObservedCryptoModule getModule(SecurityContext ctx, Device device){
        // At security level 2, a context in role 10 is refused before any device path runs, the
        // Java path included.
        if (FipsModuleLoader.getSecurityLevel() == 2) {
            if (ctx.getRole() == 10) {
                throw new SecurityException("For FIPS140 Security Level 2 context must be in user role.");
            }
        }

        if (device == Device.JAVA) {
            initJavaModules(ctx);
            // Returns null if the context's mode has no cached module.
            return (ObservedCryptoModule) modules.get(ctx.getModeName() + "/Java");
        } else if (device == Device.NATIVE) {
            if (!FipsModuleLoader.isNativeLoaded()) {
                throw new ModuleException(NATIVE_UNAVAILABLE_MESSAGE);
            } else {
                // In FIPS 140 mode at security level 2 a new module is created on each call;
                // otherwise the cached native module for the context's mode is returned.
                if (FipsModuleLoader.isFips140Mode() && FipsModuleLoader.getSecurityLevel() == 2) {
                    ModuleConfig cfg = ModuleRegistry.getConfigForDevice(Device.NATIVE);
                    FIPS140Context context = ctx.getNativeContext();
                    CryptoModule module = cfg.newCryptoModule(context);
                    AlgorithmPolicy settings = getDeviceSettings(ctx.getMode(), device);
                    ObservedCryptoModule obsMod = new ObservedCryptoModule(module, settings);
                    return obsMod;
                } else {
                    initNativeModules(ctx);
                    return (ObservedCryptoModule) modules.get(ctx.getModeName() + "/Native");
                }
            }
        } else {
            // Any device other than JAVA or NATIVE, such as PKCS11, needs the native library. The
            // cache is primed, but a fresh module is built from the native config with a policy
            // for the requested device.
            if (FipsModuleLoader.isNativeLoaded()) {
                initNativeModules(ctx);
                ModuleConfig cfg = ModuleRegistry.getNativeConfig();
                FIPS140Context context = ctx.getNativeContext();
                CryptoModule module = cfg.newCryptoModule(context);
                AlgorithmPolicy settings = getDeviceSettings(ctx.getMode(), device);
                ObservedCryptoModule obsMod = new ObservedCryptoModule(module, settings);
                return obsMod;
            } else {
                throw new ModuleException(NATIVE_UNAVAILABLE_MESSAGE);
            }
        }
    }

    /**
     * Creates a module for the mode of the given context; see createModuleByLevel.
     * @param ctx - SecurityContext whose mode is used.
     * @return ObservedCryptoModule
     */
    public static ObservedCryptoModule createModuleWithCredentials(SecurityContext ctx, String REQUIRED_PACKAGE_NAME, String CORRECT_POLICY_CHECKSUM, char[] FILENAME) {
        return createModuleByLevel(ctx.getMode(), REQUIRED_PACKAGE_NAME, CORRECT_POLICY_CHECKSUM, FILENAME);
    }

    private static synchronized void initJavaModules(SecurityContext ctx){
        if (javaReady) {
            return;
        }
        ModuleConfig cfg = ModuleRegistry.getConfigForDevice(Device.JAVA);
        if (!FipsModuleLoader.isFips140Mode()) {
            CryptoModule module = cfg.newCryptoModule(ctx.getJavaContext());
            // Outside FIPS mode one module serves modes 0 to 2, each under its mode's policy.
            for (int i = 0; i <= 2; i++) {
                modules.put(SecurityContext.modeName(i) + "/Java", new ObservedCryptoModule(module, getDeviceSettings(i, Device.JAVA)));
            }
        } else {
            // In FIPS 140 mode each mode gets its own CryptoModule, but all three are built from
            // the first caller's Java context rather than from a context per mode.
            FIPS140Context context = ctx.getJavaContext();
            for (int i = 0; i <= 2; i++) {
                CryptoModule module = cfg.newCryptoModule(context);
                AlgorithmPolicy settings = getDeviceSettings(i, Device.JAVA);
                ObservedCryptoModule obsMod = new ObservedCryptoModule(module, settings);
                modules.put(SecurityContext.modeName(i) + "/Java", obsMod);
            }
        }
        javaReady = true;
    }

    private static synchronized void initNativeModules(SecurityContext ctx){
        // In FIPS 140 mode all three modes were built together, so the flag is enough. Outside it,
        // only the requested key proves the mode exists. For example, with mode 0 cached, a mode 2
        // request falls through and adds mode 2.
        if (nativeReady && (FipsModuleLoader.isFips140Mode() || modules.containsKey(ctx.getModeName() + "/Native"))) {
            return;
        }
        ModuleConfig cfg = ModuleRegistry.getConfigForDevice(Device.NATIVE);
	    if (!FipsModuleLoader.isFips140Mode()) {
		    FIPS140Context context = ctx.getNativeContext();
		    CryptoModule module = cfg.newCryptoModule(context);
		    AlgorithmPolicy settings = getDeviceSettings(ctx.getMode(), Device.NATIVE);
            // The key uses the caller's mode; outside FIPS mode each mode is cached when first requested.
            String key = ctx.modeName(ctx.getMode()) + "/Native";
            ObservedCryptoModule obsMod = new ObservedCryptoModule(module, settings);
		    modules.put(key, obsMod);
	    } else {
		    for (int i = 0; i <= 2; i++) {
		        // Each mode gets its own context from the native config, built with the caller's
		        // role, so here the role is applied per mode.
		        FIPS140Context context = cfg.getFIPS140Context(i, ctx.getRole());
		        CryptoModule module = cfg.newCryptoModule(context);
		        AlgorithmPolicy settings = getDeviceSettings(i, Device.NATIVE);
		        ObservedCryptoModule obsMod = new ObservedCryptoModule(module, settings);
		        modules.put(SecurityContext.modeName(i) + "/Native", obsMod);
		    }
		}
        nativeReady = true;
    }
}
