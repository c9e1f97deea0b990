package com.rsa.jsafe.cms;

import com.rsa.cryptoj.keys.SecurityContext;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a time-stamp token.
 */
public abstract class TimeStampTokenDecoder extends Decoder {

    protected TimeStampTokenDecoder(InputStream derInput, InputStream contentInput, SecurityContext context) throws IOException {
        super(derInput, contentInput, context);
    }

    /** Fails when the token was not decoded to its end. */
    protected void checkDecoded() throws CMSException {
        // A set content stream is the sign of a decoded token, so getters can call this first.
        if (contentStream == null) {
            throw new CMSException("The time-stamp token was not decoded.");
        }
    }

    /** Returns the TSTInfo of the token. */
    public abstract TimeStampInfo getTimeStampInfo() throws CMSException;
}
