// Stand-in for the entry class of the separately shipped Java crypto module (JCM, version 6.25), which can't be had.
// FipsModuleLoader loads it by reflection and calls load(). This module is not FIPS 140 validated: it hands the work
// to the JDK's own JCA providers (see JcmCryptoModule).
package com.rsa.crypto.jcm;

import com.rsa.crypto.ModuleConfig;

public final class ModuleLoader {
    private ModuleLoader() {
    }

    public static ModuleConfig load() {
        return new JcmModuleConfig();
    }
}
