package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.ContentType;
import com.rsa.jsafe.cms.Encoder;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

import support.text.format.util.MessageUtils;

/*
 * CmsContentInfoEncoder class : Encodes content into a CMS ContentInfo structure.
 */
public final class CmsContentInfoEncoder  extends Encoder {

	private OutputStream output;
	private ObjectIdentifier2 contentType;
	
	public CmsContentInfoEncoder(OutputStream output, OutputStream asn1Output, SecurityContext context) {
		super(output, asn1Output, context);
		// Opens the outer SEQUENCE with indefinite length. finish() closes it.
		derWriter.putLong(16, -1L);
	}
	
	/**
	 * The tags must close innermost first: [0] and then the SEQUENCE.
	 */
	final void finish() throws IOException {
		// close the [0] content tag
		derWriter.reset();
		// close the sequence
		derWriter.reset();
		// close the underlying output stream
		derOutput.close();
	}
	
	@Override
	protected OutputStream openContentStream(ObjectIdentifier2 vertex) throws CMSException {
		// A repeated request for the same content type gets the same stream. A different type is
		// refused because the OID is already written.
		if (this.output != null) {
			if (vertex.equals(this.contentType)) {
				return this.output;
			} else {
				throw new CMSException(MessageUtils.builder("Content stream was already retrieved for contentType ").append(this.contentType.toString()).toString());
			}
		}
		
		// The OID has to be written before the [0] tag, following the ContentInfo field order.
		this.contentType = vertex;
		
		// Write the object identifier of the content type.
		vertex.writeDer(derWriter);
		
		// inner content is indefinite-length [0]
		derWriter.putLong(Asn1Util.contextTag(0), -1L);
		
		OutputStream result;
		if (vertex.equals(CmsUtil.DATA_OID)) {
			result = new IndefiniteLengthStream(4, 4, new BerEncoder(derOutput), new Closeable() {
				@Override
				public void close() throws IOException {
					finish();
				}
			});
		} else {
			// Non-Data content is passed to the derWriter as is. The open flag makes finish() run
			// only once even if close is called repeatedly.
			result = new OutputStream() {
				
				private boolean open = true;
				
				@Override
				public void close() throws IOException {
					if (!open) {
						return;
					}
					open = false;
					finish();
				}
	
				@Override
				public void write(int b) throws IOException {
					this.write(new byte[]{(byte)b}, 0, 1);
				}
	
				@Override
				public void write(byte[] arg0, int arg1, int arg2) throws IOException {
					if (!open) {
						throw new IOException();
					}
	                derWriter.update(arg0, arg1, arg2);
				}
			};            
		}
		
		output = result;
		return output;
	}

	@Override
	public ContentType getType() {
		return ContentType.CONTENT_INFO;
	}

	
}
