package com.rsa.jsafe;

import com.rsa.cryptoj.keys.SecurityContext;

/**
 * The FIPS 140 mode and role that JSAFE objects are created for.
 */
@Deprecated
public final class FIPS140Context {

    private final SecurityContext securityContext;

    /**
     * Package-private, so only code in com.rsa.jsafe creates these contexts.
     */
    FIPS140Context(SecurityContext securityContext) {
        this.securityContext = securityContext;
    }

    public SecurityContext getSecurityContext() {
        return securityContext;
    }
}
