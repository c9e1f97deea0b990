package com.rsa.jsafe.cms;

import java.io.IOException;

/**
 * Signals a failure to encode or decode a CMS message. It is an IOException because CMS content
 * is written and read through streams.
 */
public class CMSException extends IOException {

    public CMSException() {
        super();
    }

    public CMSException(String message) {
        super(message);
    }

    /**
     * As with IOException, the message becomes the cause's toString.
     */
    public CMSException(Throwable cause) {
        super(cause);
    }
}
