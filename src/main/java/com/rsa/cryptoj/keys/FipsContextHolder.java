/*
 * Holds the process-wide default security context. It is built at class initialization from the
 * loader's FIPS mode code with the user role, and it can be replaced through setContext. Both
 * accessors synchronize on the class.
 */
package com.rsa.cryptoj.keys;

public class FipsContextHolder {
    /**
     * Null at security level 2, where getContext refuses to hand out a global context anyway.
     */
    private static SecurityContext context = createDefaultContext();
    
    public synchronized static SecurityContext getContext() {
        // The level is read from the default module config, so even a context installed with
        // setContext is refused at level 2.
        if (ModuleRegistry.getDefaultConfig().getSecurityLevel() == 2)
            throw new SecurityException(
                    "Cannot use a global FIPS140 context in level 2 authentication mode.");
        return context;
    }
    
    public synchronized static void setContext(SecurityContext context) {
        FipsContextHolder.context = context;
    }
    
    private static SecurityContext createDefaultContext() {
        if (FipsModuleLoader.getSecurityLevel() == 2)
            return null;
        return SecurityContext.create(
                FipsModuleLoader.getFipsModeCode(),
                SecurityContext.ROLE_USER);
    }
}
