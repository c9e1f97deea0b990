package com.rsa.jsafe.cms;

import com.rsa.cryptoj.keys.SecurityContext;
import java.io.OutputStream;

/**
 * An encoder that protects its content with a content-encryption key delivered to recipients.
 */
public abstract class EncoderWithCEK extends Encoder {

    /** The content-encryption key delivered to the recipients. */
    protected byte[] contentKey;

    /**
     * contentKey is null until a subclass sets it.
     */
    protected EncoderWithCEK(OutputStream derOutput, OutputStream contentOutput, SecurityContext context) {
        super(derOutput, contentOutput, context);
    }
}
