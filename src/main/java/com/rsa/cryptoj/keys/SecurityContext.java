/*
 * Immutable mode/role pair with lazily or eagerly attached FIPS140 contexts for the Java and
 * native modules. The constructors validate mode and role, and the factories decide whether the
 * module contexts are built up front, shared from another context, or created on first access. The
 * role checks consult FipsModuleLoader and enforce a user role only in FIPS140 mode at security
 * level 2.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.FIPS140Context;

import java.io.File;

public final class SecurityContext {
    public static final int MODE_FIPS140 = 0;
    public static final int MODE_NON_FIPS140 = 1;
    public static final int MODE_FIPS140_SSL = 2;
    
    public static final int ROLE_CRYPTO_OFFICER = 10;
    public static final int ROLE_USER = 11;

    private int mode;
    private int role;
    private FIPS140Context javaContext;
    private FIPS140Context nativeContext;

    /**
     * Both setters throw SecurityException for unknown codes, so every instance holds a valid mode
     * and role.
     */
    private SecurityContext(int mode, int role) {
        setMode(mode);
        setRole(role);
    }

    private SecurityContext(
            int mode,
            int role,
            byte[] moScav,
            File installDir) {
        this(mode, role);
        
        // Both contexts are requested with MODE_FIPS140 whatever mode was passed. The native one
        // is built only when native is loaded and otherwise stays null until getNativeContext.
        javaContext =
                ModuleRegistry.getJavaConfig()
                        .getFIPS140Context(MODE_FIPS140, role, moScav, installDir);

        if (FipsModuleLoader.isNativeLoaded()) {
            nativeContext =
                    ModuleRegistry.getNativeConfig().getFIPS140Context(
                            MODE_FIPS140,
                            role,
                            moScav,
                            installDir);
        }
    }

    public static SecurityContext create(int mode, int role) {
        return new SecurityContext(mode, role);
    }

    public static SecurityContext createWithData(
            int mode,
            int role,
            byte[] moScav,
            File installDir) {
        // Runs before any context is built, so this path is gated on security level 2.
        FipsModuleLoader.requireLevel2();
        return new SecurityContext(mode, role, moScav, installDir);
    }

    /**
     * Creates a context with the given mode and the role of an existing
     * context. At security level 2 the underlying FIPS140 contexts of the
     * existing context are shared.
     */
    public static SecurityContext derive(int mode, SecurityContext existing) {
        SecurityContext newContext = new SecurityContext(mode, existing.getRole());

        //share the existing underlying contexts at security level 2
        if (FipsModuleLoader.getSecurityLevel() == 2) {
            newContext.javaContext = existing.javaContext;
            newContext.nativeContext = existing.nativeContext;
        }

        return newContext;
    }

    public static String modeName(int mode) {
    	switch (mode) {
    	case MODE_FIPS140: return "FIPS140";
    	case MODE_NON_FIPS140: return "NON_FIPS140";
    	case MODE_FIPS140_SSL: return "FIPS140_SSL";
    	// Unreachable for an instance's own mode, because setMode admits only the three listed
    	// codes.
    	default: throw new Error("Invalid State");
    	}
    }

    public static void requireUserRole(SecurityContext blob) {
        // Outside FIPS140 mode, and at levels other than 2, any context passes, null included. At
        // level 2 a null or crypto-officer context is rejected.
        if (!FipsModuleLoader.isFips140Mode())
            return;
        if (FipsModuleLoader.getSecurityLevel() == 2
                && (blob == null || !blob.isUserRole()))
            throw new SecurityException(
                    "For FIPS140 Security Level 2 context must be in user role.");
    }

    private void setMode(int mode) {
        if (mode != MODE_FIPS140 && mode != MODE_NON_FIPS140 && mode != MODE_FIPS140_SSL)
            throw new SecurityException("Invalid mode.");
        this.mode = mode;
    }

    private void setRole(int role) {
        if (role != ROLE_CRYPTO_OFFICER && role != ROLE_USER)
            throw new SecurityException("Invalid role.");
        this.role = role;
    }

    public synchronized FIPS140Context getJavaContext() {
        // The mode comes from the process-wide FIPS140 setting, not from this context's mode. In a
        // FIPS140 process even a NON_FIPS140 context gets a MODE_FIPS140 Java context.
        if (javaContext == null) {
            javaContext =
                    ModuleRegistry.getJavaConfig()
                            .getFIPS140Context(
                                    FipsModuleLoader.isFips140Mode() ? MODE_FIPS140 : MODE_NON_FIPS140,
                                    role);
        }
        return javaContext;
    }

    public synchronized FIPS140Context getNativeContext() {
        // Uses this context's mode. getNativeConfig throws Error when native is not loaded.
        if (nativeContext == null) {
            nativeContext = ModuleRegistry.getNativeConfig().getFIPS140Context(mode, role);
        }
        return nativeContext;
    }

    public int getMode() {
        return mode;
    }

    public int getRole() {
        return role;
    }

    public boolean isFipsMode() {
        // True for both MODE_FIPS140 and MODE_FIPS140_SSL.
        return !isNonFipsMode();
    }

    public boolean isSslMode() {
        return mode == MODE_FIPS140_SSL;
    }
    
    public boolean isExempt() {
        return false;
    }
    
    public boolean isNonFipsMode() {
        return mode == MODE_NON_FIPS140;
    }

    public boolean isUserRole() {
        return getRole() == ROLE_USER;
    }
    
    public boolean isCryptoOfficer() {
        return getRole() == ROLE_CRYPTO_OFFICER;
    }

    public String getModeName() {
    	return modeName(mode);
    }
    
    public void requireUserRoleNow() {
        // Instance form of requireUserRole with the same level-2 rule.
        if (!FipsModuleLoader.isFips140Mode())
            return;
        if (FipsModuleLoader.getSecurityLevel() == 2
                && !isUserRole())
            throw new SecurityException(
                    "For FIPS140 Security Level 2 context must be in user role.");
    }
    
    public String toString() {
        // For example, "FIPS140_SSL/USER".
        String modeStr = getModeName();
        String roleStr = getRole() == ROLE_USER ? "USER" : "CRYPTO_OFFICER";
        return modeStr + "/" + roleStr;
    }
}
