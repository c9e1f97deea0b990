/*
 * Parses the header of a BER ContentInfo while the object is being constructed: the outer
 * SEQUENCE, the content type OID and the explicit [0] tag. It then leaves contentStream on the
 * inner content. Data content must be an OCTET STRING and is read through an
 * IndefiniteLengthInputStream; other types go through a ChunkedContentInputStream. Both streams
 * call verifyEnd when closed, which checks that nothing follows the ContentInfo and closes
 * derInput.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.ContentInfoDecoder;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import support.text.format.util.MessageUtils;

/*
 * CmsContentInfoDecoder class : Decodes a CMS ContentInfo structure and exposes
 * the inner content as a stream.
 */
public final class CmsContentInfoDecoder extends ContentInfoDecoder {

    private static final String INVALID_MESSAGE = "Invalid ContentInfo data.";

    public CmsContentInfoDecoder(InputStream input, InputStream asn1Input, SecurityContext context) throws IOException {
        super(input, asn1Input, context);
        // Parsing runs in the constructor, so a decoder either has contentType and contentStream
        // set or fails to construct.
        parseContentInfo();
    }

    private void parseContentInfo() throws IOException {
        try {
            // The outer element must be a constructed SEQUENCE (universal tag 16), otherwise it is
            // rejected before any child is read.
            if (!berInput.isConstructed() || berInput.getIdentifier() != 16) {
                throw new CMSException(INVALID_MESSAGE);
            }
            
            if (!berInput.nextValue()) {
                throw new CMSException(INVALID_MESSAGE);
            }
            
            // Sets the content type held by the base class, and the choice of stream wrapper below
            // depends on it.
            contentType = (ObjectIdentifier2) Asn1Util.read(ObjectIdentifierType.INSTANCE, berInput);
            
            // Next comes the data
            if (!berInput.nextValue() || (berInput.getIdentifier() != Asn1Util.contextTag(0))) {
                throw new CMSException(INVALID_MESSAGE);
            }

            // Steps inside the explicit [0] wrapper so that berInput sits on the content element
            // itself.
            if (!berInput.nextValue()) {
                throw new CMSException(INVALID_MESSAGE);
            }

            OpenStateInputStream stream;
            if (contentType.equals(CmsUtil.DATA_OID)) {
                // For the Data type the content must be an OCTET STRING (universal tag 4).
                if (berInput.getIdentifier() != 4) {
                    throw new CMSException(INVALID_MESSAGE);
                }
                stream = new IndefiniteLengthInputStream(berInput, new Closeable() {
                    @Override
                    public void close() throws IOException {
                        verifyEnd();
                    }
                });
            } else {
                stream = new ChunkedContentInputStream(berInput, new Closeable() {
                    @Override
                    public void close() throws IOException {
                        verifyEnd();
                    }
                });                
            }
            contentStream = stream;                       
        } catch (Asn1Exception e) {
            // Asn1Exception from the reader is turned into CMSException, so callers handle a
            // single exception type.
            throw new CMSException(MessageUtils.appendCause(e, MessageUtils.builder("Could not decode data, invalid encoding encountered.")));
        }
    }
    
    /**
     * Called from the close callbacks of the content stream, after the inner content has been
     * read.
     */
    final void verifyEnd() throws IOException {
        try {
	        // Now verify the berInput is exhausted.
	        if (berInput.nextValue() || berInput.nextValue()) {
	            // Reached when either nextValue call finds another element, which means more data
	            // follows the content inside the enclosing structure.
	            throw new CMSException(INVALID_MESSAGE);
	        }
	        
	        // Any byte left in derInput after the ContentInfo is an error, so trailing data is
	        // reported rather than ignored.
	        if (derInput.read() != -1) {
	            // Unexpected bytes following the ContentInfo.
	            throw new CMSException("Unexpected value.");
	        }
	        // close input stream
	        derInput.close();
        } catch (Asn1Exception e) {
            throw new CMSException(MessageUtils.appendCause(e, MessageUtils.builder("Could not decode data, invalid encoding encountered.")));
        }
    }

    
}
