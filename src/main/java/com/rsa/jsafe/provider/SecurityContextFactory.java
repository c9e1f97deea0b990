package com.rsa.jsafe.provider;

import com.rsa.cryptoj.keys.FipsContextHolder;
import com.rsa.cryptoj.keys.SecurityContext;
import com.rsa.jsafe.FIPS140Context;

/**
 * Makes the security context an operation runs in from the FIPS 140 context the caller gives.
 */
public final class SecurityContextFactory {

    private SecurityContextFactory() {
    }

    /**
     * A new context with the mode and role of the given one, or of the global context when none is
     * given, derived from it as SecurityContext.derive does.
     */
    public static SecurityContext newContext(FIPS140Context context) {
        // A null context falls back to the global context from FipsContextHolder.
        SecurityContext base = context == null ? FipsContextHolder.getContext() : context.getSecurityContext();
        // The mode passed is the base's own, so the new context keeps that mode.
        return SecurityContext.derive(base.getMode(), base);
    }
}
