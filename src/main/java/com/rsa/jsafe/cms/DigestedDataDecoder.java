package com.rsa.jsafe.cms;

import com.rsa.cryptoj.keys.SecurityContext;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes DigestedData.
 */
public abstract class DigestedDataDecoder extends Decoder {

    /**
     * This decoder takes no key, since a digest uses none.
     */
    protected DigestedDataDecoder(InputStream derInput, InputStream contentInput, SecurityContext context) throws IOException {
        super(derInput, contentInput, context);
    }

    /** Tells whether the digest matches, after the content was read. */
    public abstract boolean verify() throws CMSException;
}
