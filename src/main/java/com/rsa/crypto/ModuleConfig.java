/*
 * A CryptoModule comes from newCryptoModule given a FIPS140Context, which getFIPS140Context builds
 * from a mode and a role, optionally with extra bytes and an install directory. Role PINs are set,
 * reset or initialised with expiry calendars and an install directory. resetFIPS140RolePIN and
 * initFIPS140RolePINs return byte arrays.
 */
package com.rsa.crypto;

import java.io.File;
import java.util.Calendar;

/**
 * The configuration of a loaded crypto module: creates its contexts and modules.
 */
public interface ModuleConfig {
    double getVersionDouble();

    boolean isFIPS140Compliant();

    int getSecurityLevel();

    void setEntropySource(EntropySource source);

    FIPS140Context getFIPS140Context(int mode, int role);

    FIPS140Context getFIPS140Context(int mode, int role, byte[] moScav, File installDir);

    CryptoModule newCryptoModule(FIPS140Context context);

    void setFIPS140RolePIN(byte[] authData, int role, byte[] pin, Calendar expiry, File installDir);

    byte[] resetFIPS140RolePIN(byte[] authData, int role, Calendar expiry, File installDir);

    byte[][] initFIPS140RolePINs(Calendar officerExpiry, Calendar userExpiry, File installDir);
}
