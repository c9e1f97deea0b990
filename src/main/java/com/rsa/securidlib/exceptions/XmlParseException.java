package com.rsa.securidlib.exceptions;

/**
 * A token file is not well-formed XML.
 */
public class XmlParseException extends SecurIDLibException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked through SecurIDLibException, so callers need not declare it.
     */
    public XmlParseException() {
        super();
    }
}
