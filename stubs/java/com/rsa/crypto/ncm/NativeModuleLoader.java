// Stand-in for the native crypto module's loader (com.rsa.crypto.ncm, the "ncm" / "ncm_fips140" native library), which
// can't be had. There is no native device here: load() reports it absent, as the callers expect when the library is missing.
package com.rsa.crypto.ncm;

import com.rsa.crypto.ModuleConfig;

public final class NativeModuleLoader {
    private NativeModuleLoader() {
    }

    public static ModuleConfig load() {
        throw new UnsatisfiedLinkError("Native crypto module not available");
    }

    public static ModuleConfig load(int securityLevel) {
        throw new UnsatisfiedLinkError("Native crypto module not available");
    }
}
