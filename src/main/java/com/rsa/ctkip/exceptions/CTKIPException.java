/*
 * The base of the provisioning exceptions; it carries no message or cause of its own.
 */
package com.rsa.ctkip.exceptions;

import com.rsa.securidlib.exceptions.SecurIDLibException;

/**
 * The CT-KIP provisioning exchange failed.
 */
public class CTKIPException extends SecurIDLibException {
    private static final long serialVersionUID = 1L;

    public CTKIPException() {
        super();
    }
}
