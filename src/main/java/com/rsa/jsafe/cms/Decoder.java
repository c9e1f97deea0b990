package com.rsa.jsafe.cms;

import com.rsa.cryptoj.keys.BerInputStream;
import com.rsa.cryptoj.keys.ObjectIdentifier2;
import com.rsa.cryptoj.keys.OpenStateInputStream;
import com.rsa.cryptoj.keys.SecurityContext;
import com.rsa.jsafe.cert.Attribute;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes one CMS content type from the DER input; detached content, when a content input is
 * given, is read from there.
 */
public abstract class Decoder {

    protected final InputStream derInput;
    protected final InputStream contentInput;
    protected final SecurityContext context;
    /** Reads the DER input; a subclass starts on its outermost value. */
    protected final BerInputStream berInput;
    /** The type of the content carried. */
    protected ObjectIdentifier2 contentType;
    /** The content stream, once made. */
    protected OpenStateInputStream contentStream;
    /** The unprotected attributes, read after the content. */
    protected Attribute[] unprotectedAttributes;

    protected Decoder(InputStream derInput, InputStream contentInput, SecurityContext context) throws IOException {
        this.derInput = derInput;
        this.contentInput = contentInput;
        this.context = context;
        // The DER header is read in the constructor, so malformed input fails here with an
        // IOException, before any getter.
        this.berInput = BerInputStream.fromStream(derInput);
        berInput.nextValue();
    }

    /** Returns the type of the content carried. */
    public ContentType getContentType() {
        // String.valueOf gives "null" for an unset type, which matches nothing. Unset or unlisted
        // types therefore return null.
        for (ContentType type : ContentType.values()) {
            if (type.getIdentifier().equals(String.valueOf(contentType))) {
                return type;
            }
        }
        return null;
    }

    /** Returns the content, read from the encoding or from the detached content input. */
    public InputStream getContentInputStream() throws IOException {
        // This is null until a subclass makes the stream.
        return contentStream;
    }

    /** The message telling that a field is missing or malformed. */
    protected static String fieldErrorMessage(String field) {
        // For example, "version" gives "Unable to decode: Expected version".
        return "Unable to decode: Expected " + field;
    }
}
