/*
 * CMS exception built empty, from a message, or from a cause; for a cause, only its message string
 * is passed to the superclass.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cms.CMSException;

public class CMSFailureException extends CMSException {

    private static final long serialVersionUID = -3331662132463292430L;

    public CMSFailureException() {
    }

    public CMSFailureException(final String message) {
        super(message);
    }

    public CMSFailureException(final Throwable cause) {
        super(cause.getMessage());
    }

}
