package com.rsa.cryptoj.keys;

import java.io.File;
import java.util.Calendar;

/**
 * Static entry points for FIPS 140 role PINs, all delegating to the Java module configuration.
 */
public class FipsRolePins {

    /**
     * Sets a role PIN.
     * If dir is null, the native library path is used.
     */
    public static void setRolePin(byte[] id, int rolePinLength, byte[] seed, Calendar expiration, File dir) {
        // Any null dir is replaced by the native library path before delegation.
        if(dir == null){
            dir = FipsModuleLoader.getNativePath();
        }
        ModuleRegistry.getJavaConfig().setFIPS140RolePIN(id,rolePinLength,seed,expiration,dir);
    }

    /**
     * Resets a role PIN.
     * If dir is null, the native library path is used.
     *
     * @return The new PIN.
     */
    public static byte[] resetRolePin(byte[] id, int rolePinLength, Calendar expiration, File dir) {
        // Any null dir is replaced by the native library path before delegation.
        if(dir == null){
            dir = FipsModuleLoader.getNativePath();
        }
        return ModuleRegistry.getJavaConfig().resetFIPS140RolePIN(id,rolePinLength,expiration,dir);
    }

    /**
     * Initializes the RolePins.
     * If dir is null, the native library path is used.
     *
     * @return An array of byte arrays representing the allocated PINs.
     */
    public static byte[][] initRolePins(Calendar startDate, Calendar expiration, File dir) {
        // Any null dir is replaced by the native library path before delegation.
        if(dir == null){
            dir = FipsModuleLoader.getNativePath();
        }
        return ModuleRegistry.getJavaConfig().initFIPS140RolePINs(startDate, expiration, dir);
    }
}
