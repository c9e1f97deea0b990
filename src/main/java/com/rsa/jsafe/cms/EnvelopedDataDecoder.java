package com.rsa.jsafe.cms;

import com.rsa.cryptoj.keys.CmsUtil;
import com.rsa.cryptoj.keys.RecipientSet;
import com.rsa.cryptoj.keys.SecurityContext;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes EnvelopedData.
 */
public abstract class EnvelopedDataDecoder extends Decoder {

    protected EnvelopedDataDecoder(InputStream derInput, InputStream contentInput, SecurityContext context) throws IOException {
        super(derInput, contentInput, context);
    }

    /** The recipients read from the encoding, and the content-encryption key once decrypted. */
    protected RecipientSet recipients;
    /** The content-encryption key, once a recipient decrypted it. */
    protected byte[] secretKey;

    /** Returns the recipients the content was encrypted for. */
    public RecipientInfo[] getRecipientInfos() {
        // This needs recipients to have been read.
        return recipients.getRecipientInfos();
    }

    /** Decrypts the content-encryption key held for the given recipient with the given key. */
    public void decryptContentEncryptionKey(RecipientInfo recipientInfo, KeyContainer key) throws CMSException {
        recipients.decryptContentKey(recipientInfo, key);
        // The key is taken only after decryptContentKey returns, so a failure leaves the previous
        // key in place.
        secretKey = recipients.getContentKey();
    }

    /** Reads the whole decrypted content. */
    public byte[] getContentBytes() throws IOException {
        // The whole content is buffered in memory, so large content is better read through the
        // stream.
        return CmsUtil.readAll(getContentInputStream());
    }

    /** Returns the decrypted content. */
    public abstract InputStream getContentInputStream() throws CMSException;
}
