package com.rsa.jsafe.cms;

import com.rsa.cryptoj.keys.AuthAttributesParser;
import com.rsa.cryptoj.keys.SecurityContext;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes AuthenticatedData.
 */
public abstract class AuthenticatedDataDecoder extends Decoder {

    protected AuthenticatedDataDecoder(InputStream derInput, InputStream contentInput, SecurityContext context) throws IOException {
        super(derInput, contentInput, context);
    }

    /** The recipients and attributes read from the encoding, and the MAC key once decrypted. */
    protected AuthAttributesParser authParser;
    /** The MAC key, once a recipient decrypted it. */
    protected byte[] keyMaterial;

    /** Returns the recipients the MAC key was encrypted for. */
    public RecipientInfo[] getRecipientInfos() {
        return authParser.getRecipientInfos();
    }

    /** Decrypts the MAC key held for the given recipient with the given key. */
    public void decryptContentEncryptionKey(RecipientInfo recipientInfo, KeyContainer key) throws CMSException {
        // The key is taken only after decryptContentKey returns. A failure throws first, so
        // keyMaterial keeps any earlier value.
        authParser.decryptContentKey(recipientInfo, key);
        keyMaterial = authParser.getContentKey();
    }

    /** Returns the authenticated content. */
    public abstract InputStream getContentInputStream() throws CMSException;

    /** Tells whether the MAC matches, after the content was read. */
    public abstract boolean verify() throws CMSException;
}
