package com.rsa.jsafe.cms;

import com.rsa.cryptoj.keys.CmsAuthAttributes;
import com.rsa.cryptoj.keys.SecurityContext;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes AuthEnvelopedData.
 */
public abstract class AuthEnvelopedDataDecoder extends Decoder {

    protected AuthEnvelopedDataDecoder(InputStream derInput, InputStream contentInput, SecurityContext context) throws IOException {
        super(derInput, contentInput, context);
    }

    /** The recipients and attributes read from the encoding, and the content key once decrypted. */
    protected CmsAuthAttributes authInfo;

    /** Returns the recipients the content-encryption key was encrypted for. */
    public RecipientInfo[] getRecipientInfos() {
        return authInfo.getRecipientInfos();
    }

    /** Decrypts the content-encryption key held for the given recipient with the given key. */
    public void decryptContentEncryptionKey(RecipientInfo recipientInfo, KeyContainer key) throws CMSException {
        // If decryption throws, no key is taken.
        authInfo.decryptContentKey(recipientInfo, key);
    }

    /** Returns the decrypted content. */
    public abstract InputStream getContentInputStream() throws IOException;

    /** Tells whether the authentication tag matches, after the content was read. */
    public abstract boolean verify() throws CMSException;
}
