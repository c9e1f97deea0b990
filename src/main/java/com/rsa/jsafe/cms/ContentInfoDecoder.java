/*
 * Adds nothing to Decoder: its constructor passes the DER input, the content input and the
 * security context straight through.
 */
package com.rsa.jsafe.cms;

import com.rsa.cryptoj.keys.SecurityContext;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a ContentInfo.
 */
public abstract class ContentInfoDecoder extends Decoder {

    protected ContentInfoDecoder(InputStream derInput, InputStream contentInput, SecurityContext context) throws IOException {
        super(derInput, contentInput, context);
    }
}
