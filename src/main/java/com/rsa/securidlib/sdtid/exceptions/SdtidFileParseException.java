package com.rsa.securidlib.sdtid.exceptions;

import com.rsa.securidlib.exceptions.TokenImportFailureException;

/**
 * The token file could not be parsed.
 */
public class SdtidFileParseException extends TokenImportFailureException {
    /**
     * The fixed serialVersionUID keeps serialized forms compatible.
     */
    private static final long serialVersionUID = 1L;

    public SdtidFileParseException() {
        super();
    }
}
