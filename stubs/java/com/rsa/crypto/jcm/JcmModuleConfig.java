// Stand-in for the configuration object of the separately shipped Java crypto module (JCM 6.25), which can't be had.
// It makes the module's FIPS 140 contexts and modules; the module is not FIPS 140 compliant (security level 1).
package com.rsa.crypto.jcm;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.EntropySource;
import com.rsa.crypto.FIPS140Context;
import com.rsa.crypto.ModuleConfig;

import java.io.File;
import java.util.Calendar;

final class JcmModuleConfig implements ModuleConfig {
    static final double VERSION = 6.25;

    private volatile EntropySource entropySource;

    public double getVersionDouble() {
        return VERSION;
    }

    public boolean isFIPS140Compliant() {
        return false;
    }

    public int getSecurityLevel() {
        return 1;
    }

    public void setEntropySource(EntropySource source) {
        this.entropySource = source;
    }

    EntropySource getEntropySource() {
        return entropySource;
    }

    public FIPS140Context getFIPS140Context(int mode, int role) {
        return new Context(mode, role);
    }

    public FIPS140Context getFIPS140Context(int mode, int role, byte[] moScav, File installDir) {
        return new Context(mode, role);
    }

    public CryptoModule newCryptoModule(FIPS140Context context) {
        return new JcmCryptoModule(this, (Context) context);
    }

    // Role PINs belong to FIPS 140 security level 2, which this module does not offer.
    public void setFIPS140RolePIN(byte[] authData, int role, byte[] pin, Calendar expiry, File installDir) {
        throw new CryptoException("Role PINs need a FIPS 140 level 2 module.");
    }

    public byte[] resetFIPS140RolePIN(byte[] authData, int role, Calendar expiry, File installDir) {
        throw new CryptoException("Role PINs need a FIPS 140 level 2 module.");
    }

    public byte[][] initFIPS140RolePINs(Calendar officerExpiry, Calendar userExpiry, File installDir) {
        throw new CryptoException("Role PINs need a FIPS 140 level 2 module.");
    }

    /** The mode and role a module was made for. */
    static final class Context implements FIPS140Context {
        final int mode;
        final int role;

        Context(int mode, int role) {
            this.mode = mode;
            this.role = role;
        }
    }
}
