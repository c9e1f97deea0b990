package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cms.CMSException;

/**
 * A CMS structure could not be decoded.
 */
public class CMSDecodeException extends CMSException {

    /**
     * Kept fixed so serialized instances stay readable while this class changes.
     */
    private static final long serialVersionUID = 1L;

    public CMSDecodeException(String message) {
        super(message);
    }
}
