/*
 * Tests whether a module is an NcmCryptoModule and compares two such modules' types; isSameNcmType
 * casts both arguments, so each must pass isNcmModule first.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.ncm.NcmCryptoModule;

public final class ModuleChecks
{
    private ModuleChecks()
    {
    }

    public static boolean isNcmModule(CryptoModule module)
    {
        return module instanceof NcmCryptoModule;
    }

    public static boolean isSameNcmType(CryptoModule firstModule, CryptoModule secondModule)
    {
        return ((NcmCryptoModule)firstModule).getModuleType() == ((NcmCryptoModule)secondModule).getModuleType();
    }
}
