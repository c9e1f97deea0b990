package com.rsa.crypto;

/**
 * Named operations a module offers besides its objects, e.g. "gcmIV".
 */
public interface ModuleOperations {
    /**
     * Input and result types depend on the named operation, so callers cast.
     */
    Object perform(String operation, Object input);
}
