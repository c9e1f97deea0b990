package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cms.CMSException;

public class KeyWrapException extends CMSException {

    private static final long serialVersionUID = 3385248641681902536L;
 
    /**
     * @see CMSException#CMSException()
     */
    public KeyWrapException() {
        super();
    }

    /**
     * @see CMSException#CMSException(String)
     */
    public KeyWrapException(String message) {
        super(message);
    }

    /**
     * Keeps only the message of the given cause.
     */
    public KeyWrapException(Throwable cause) {
        // Only the cause's message is kept, not the cause itself.
        super(cause.getMessage());
    }
    
}
