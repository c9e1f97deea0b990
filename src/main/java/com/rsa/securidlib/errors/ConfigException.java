package com.rsa.securidlib.errors;

/**
 * Signals a configuration problem. The detail message is optional.
 */
public final class ConfigException extends SecurIdException {

    /** Create a ConfigException with no detail message. */
    public ConfigException() {
        super();
    }

    /**
     * Create a ConfigException with a detail message.
     *
     * @param message description of the configuration issue
     */
    public ConfigException(String message) {
        super(message);
    }
}
