package com.rsa.securidlib.errors;

/**
 * Only a message constructor exists, so every throw supplies a description.
 */
public final class ImportException extends SecurIdException {

    /**
     * Create an ImportException.
     *
     * @param message description of the import failure
     */
    public ImportException(String message) {
        super(message);
    }
}
