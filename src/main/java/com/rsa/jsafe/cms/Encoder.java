package com.rsa.jsafe.cms;

import com.rsa.cryptoj.keys.BerEncoder;
import com.rsa.cryptoj.keys.ObjectIdentifier2;
import com.rsa.cryptoj.keys.SecurityContext;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes one CMS content type. The encoding goes to the DER output; detached content, when a
 * content output is given, goes there instead of into the encoding.
 */
public abstract class Encoder {

    protected final OutputStream derOutput;
    protected final OutputStream contentOutput;
    protected final SecurityContext context;
    /** Writes the encoding to the DER output. */
    protected final BerEncoder derWriter;
    /** The type of the content, once its stream was asked for. */
    protected ObjectIdentifier2 contentType;

    /**
     * contentOutput may be null; detached content goes there only when it is given.
     */
    protected Encoder(OutputStream derOutput, OutputStream contentOutput, SecurityContext context) {
        this.derOutput = derOutput;
        this.contentOutput = contentOutput;
        this.context = context;
        // The encoder is bound to derOutput for the whole life of this object.
        this.derWriter = new BerEncoder(derOutput);
    }

    /** Returns the content type this encoder produces. */
    public abstract ContentType getType();

    /** Returns the stream the content of the given type is written to; closing it ends the encoding. */
    public OutputStream getContentOutputStream(ContentType contentType) throws IOException {
        // The enum is turned into its object identifier, so subclasses see only identifiers. For
        // example, DATA gives 1.2.840.113549.1.7.1.
        return openContentStream(new ObjectIdentifier2(contentType.getIdentifier()));
    }

    /** Starts the encoding of content of the given type and returns the stream for the content. */
    protected abstract OutputStream openContentStream(ObjectIdentifier2 contentType) throws IOException;
}
