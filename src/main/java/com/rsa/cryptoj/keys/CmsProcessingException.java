package com.rsa.cryptoj.keys;

/**
 * A CMS structure names something this library cannot process; thrown where no checked
 * exception is declared, as from the parsing constructors.
 */
public class CmsProcessingException extends RuntimeException {

    /**
     * Fixed serial version, so serialized forms stay compatible while the fields do not change.
     */
    private static final long serialVersionUID = 1L;

    public CmsProcessingException(String message) {
        super(message);
    }
}
