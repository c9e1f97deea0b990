package com.rsa.cryptoj.keys;

/**
 * Thrown when a crypto module or device is not available.
 */
public class ModuleException extends RuntimeException {
    /**
     * Unchecked, so methods that throw it need not declare it.
     */
    public ModuleException(String message) {
        super(message);
    }
}
