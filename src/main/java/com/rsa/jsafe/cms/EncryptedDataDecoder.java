package com.rsa.jsafe.cms;

import com.rsa.cryptoj.keys.SecurityContext;
import java.io.IOException;
import javax.crypto.SecretKey;
import java.io.InputStream;

/**
 * Decodes EncryptedData.
 */
public abstract class EncryptedDataDecoder extends Decoder {

    protected EncryptedDataDecoder(InputStream derInput, InputStream contentInput, SecurityContext context) throws IOException {
        super(derInput, contentInput, context);
    }

    /** The key the content is decrypted with. */
    protected SecretKey secretKey;

    /** Sets the key the content is decrypted with; call it before getContentInputStream. */
    public void setSecretKey(SecretKey secretKey) {
        // A later call replaces the key, and null clears it.
        this.secretKey = secretKey;
    }

    /** Returns the decrypted content. */
    public abstract InputStream getContentInputStream();
}
