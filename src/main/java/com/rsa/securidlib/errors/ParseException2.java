package com.rsa.securidlib.errors;

/**
 * Only a message constructor exists, so every throw supplies a description.
 */
public final class ParseException2 extends SecurIdException {

    /**
     * Create a ParseException2.
     *
     * @param message description of the parse failure
     */
    public ParseException2(String message) {
        super(message);
    }
}
