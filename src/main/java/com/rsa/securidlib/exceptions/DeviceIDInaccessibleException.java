/*
 * Unchecked library error, through SecurIDLibException, for when no device identifier can be read,
 * with an optional detail message.
 */
package com.rsa.securidlib.exceptions;

/**
 * No device identifier could be read.
 */
public class DeviceIDInaccessibleException extends SecurIDLibException {
    private static final long serialVersionUID = 1L;

    public DeviceIDInaccessibleException() {
        super();
    }

    public DeviceIDInaccessibleException(String message) {
        super(message);
    }
}
