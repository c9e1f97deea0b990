/*
 * The output-side counterpart of DigestedDataStream: every write updates all digest engines and is
 * then forwarded unchanged to the wrapped output stream. getDigest finalizes lazily after close
 * and caches each result in results, so repeated calls return the cached bytes. An algorithm name
 * that raises NoSuchAlgorithmException fails construction with IllegalArgumentException. close
 * lets an IOException from the closeable propagate.
 */
package com.rsa.cryptoj.keys;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import support.text.format.util.MessageUtils;

public class DigestingStream extends OpenStateOutputStream {
    
    // The external destination stream for bytes written to this stream.
    private final OutputStream output;
    
    // Digest functions used to digest the output.
    private final Map digests = new HashMap();
    
    // Map to hold the results of the digest operations.    
    private final Map results = new HashMap();
    
    // Keeps track of whether it is opened or closed.
    private boolean open = true;
    
    private final Closeable closeable;
    
    /**
     * The single name is wrapped in a list so both constructors share addDigests.
     */
    public DigestingStream(OutputStream output, String digestName, Closeable closeable, SecurityContext context) {
        this.output = output;
        this.closeable = closeable;
        List digestNames = new ArrayList();
        digestNames.add(digestName);
        addDigests(digestNames, context);
    }
    
    public DigestingStream(OutputStream output, List digestNames, Closeable closeable, SecurityContext context) {
        this.output = output;
        this.closeable = closeable;
        addDigests(digestNames, context);
    }
    
    
    /**
     * A duplicate name replaces the earlier engine in the map, so only one engine is kept per
     * name.
     */
    private void addDigests(List digestNames, SecurityContext context) {
        DigestEngine digester;
        
        for(Iterator i = digestNames.iterator(); i.hasNext(); ) {
            String alg = (String) i.next();
	    	try {
				digester = ServiceFactory.createMessageDigest(alg, context, CipherProvider.allowed);
				digests.put(alg, digester);
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalArgumentException(MessageUtils.concat("Digest algorithm ", alg, "is not a valid algorithm"));
			}
        }
            	    
    }
    
    /**
     * Throws RuntimeException while the stream is open. The first call for an algorithm finalizes
     * its engine and stores the bytes in results.
     */
    public byte[] getDigest(String alg, boolean wantSize) {
    	if (open) {
    	    throw new RuntimeException("Stream is still open");
    	}
        byte[] result = (byte[]) results.get(alg);
        if(result == null) {
            result = ((DigestEngine) digests.get(alg)).engineDigest();
            results.put(alg, result);
        }    
        // With wantSize set, a new array of getStrength() bytes is filled by the engine's digestTo
        // from the cached digest and returned in place of the full digest.
        if(wantSize) {
        	DigestEngine temp = (DigestEngine) digests.get(alg);
        	byte[] truncated = new byte[temp.getStrength()];
        	temp.digestTo(result, 0, truncated, 0);
        	return truncated;
        }
        return result;        
    }
    
    
    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() throws IOException {
	    if (!open) {
	        return;
	    }
	    // open is cleared first, so a repeated close returns without closing the output again.
	    open = false;
	    try {
		    output.close();
	    } finally {
		    if (closeable != null) {
		        // The closeable runs even if output.close throws, and its own IOException is not
		        // caught.
		        closeable.close();
		    }
	    }
	}
    

    @Override
    public void write(int b) throws IOException {	    	
		if (!open) {
			throw new IOException("Stream is closed.");
		}
		
		// Digests are updated before forwarding, so a byte is counted even if the following
		// output.write throws.
		Iterator i = digests.values().iterator();
		
		while(i.hasNext()) {
			DigestEngine digester = (DigestEngine) i.next();
			// update the digests with the data written to this stream
			digester.engineUpdate((byte) b);
		}
		
		output.write(b);
	}

	@Override
	public void write(byte[] source, int offset, int length) throws IOException {
		if (!open) {
			throw new IOException("Stream is closed.");
		}
		
		// The full range source[offset..offset+length) is digested before being passed to the
		// output.
		Iterator i = digests.values().iterator();
		while(i.hasNext()) {
			DigestEngine digester = (DigestEngine) i.next();
			// update the digests with the data written to this stream
			digester.engineUpdate(source, offset, length);
		}
		
		output.write(source, offset, length);
	}
}
