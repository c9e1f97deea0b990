/*
 * Wraps an input stream and feeds every byte read through one or more DigestEngine instances,
 * keyed by algorithm name. close finalizes each engine into the results map, and getDigest reads
 * from that map. getDigest therefore returns null before close, or for a name that has no engine.
 * The closeable callback runs after the input is closed, even if finalization throws, and any
 * IOException from it is swallowed.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cms.CMSException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import support.text.format.util.MessageUtils;

public class DigestedDataStream extends OpenStateInputStream {
    
    // The stream that produces bytes to be digested.
    private final InputStream input;
    
    // Digest functions used to digest the input.
    private final Map digests;
    
    /**
     * False for the single-name constructor and true for the list constructor. When true, a name
     * that cannot be created is skipped instead of failing construction.
     */
    private final boolean singleDigest;
    
    // Map to hold the results of the digest operations.    
    private final Map results = new HashMap();
    
    // Keeps track of whether it is opened or closed.
    private boolean open = true;
    
    private final Closeable closeable;
    
    /**
     * With one algorithm, an unsupported name makes construction throw CMSException.
     */
    public DigestedDataStream(InputStream input, String digestName, Closeable closeable, SecurityContext context) throws CMSException {
        
        this.digests = new HashMap();
        this.input = input;
        this.closeable = closeable;
        
        singleDigest = false;
        
        // add digesting functions to the Map
        List digestNames = new ArrayList();
        digestNames.add(digestName);
        addDigests(digestNames, context);    
    }
    
    /**
     * Names that cannot be provided are left out of the map, so a list of only unknown names
     * yields a stream that digests nothing. A duplicate name replaces the earlier engine.
     */
    public DigestedDataStream(InputStream input, List digestNames, Closeable closeable, SecurityContext context) throws CMSException {
        
        this.digests = new HashMap();
        this.input = input;
        this.closeable = closeable;
        
        singleDigest= true;
        
        addDigests(digestNames, context);
    }
    
    private void addDigests(List digestNames, SecurityContext context) throws CMSException {
        
        DigestEngine digester;
        
        // add the relevant digesting function to the digests map
        for(Iterator i = digestNames.iterator(); i.hasNext(); ) {
            String alg = (String) i.next();
	    	try {
				// NoSuchAlgorithmException and SecurityException are both handled as an
				// unsupported algorithm.
				digester = ServiceFactory.createMessageDigest(alg, context, CipherProvider.allowed);
				digests.put(alg, digester);
			} catch (NoSuchAlgorithmException e) {
			    if(!singleDigest) { 
			        throw new CMSException(MessageUtils.builder("Unsupported digest algorithm: ").append(e.getMessage()).toString());
			    }
			} catch (SecurityException e) {
			    if(!singleDigest) { 
			        throw new CMSException(MessageUtils.builder("Unsupported digest algorithm: ").append(e.getMessage()).toString());
			    }
			}
        }
            	    
    }
    
    @Override
    public boolean isOpen() {
        return open;
    }
    
    /**
     * Returns null until close has run, and for any name not in the digests map.
     */
    public byte[] getDigest(String alg) {
        return (byte[]) results.get(alg);
    }   

    @Override
    public void close() throws IOException {
	    if (!open) {
	        return;
	    }
	    // open is cleared before the work, so a second close returns at once even if this one
	    // throws.
	    open = false;
	    try {
		    input.close();
		    DigestEngine digester;
		    for (Iterator i = digests.keySet().iterator(); i.hasNext(); ) {
				String alg = (String) i.next();
				digester = (DigestEngine) digests.get(alg);
				// Each engine is finalized here, and later reads are rejected because open is
				// already false.
				byte[] digest = digester.engineDigest(); // produce the digest and store it
				results.put(alg, digest);
			}
	    } finally {
		    if (closeable != null) {
		        try {
		            closeable.close();
		        } catch (IOException e) {
		        	// ignore exceptions
		        }
		    }
	    }
	}    

    @Override
    public int read() throws IOException {
		// A closed stream throws here rather than returning -1.
		if (!open) {
			throw new IOException("Stream is closed.");
		}
		int result = input.read();
		if (result == -1) {
		    return -1;
		}
		
		// Each byte returned is fed to every engine, so the digests cover exactly what the caller
		// has read. Bytes not read before close are not included.
		Iterator i = digests.values().iterator();
		
		while(i.hasNext()) {
			DigestEngine digester = (DigestEngine) i.next();
			// update the digests with the data read from the input stream
			digester.engineUpdate((byte) result);
		}
		
		return result;
	}

	@Override
	public int read(byte[] sink, int offset, int length) throws IOException {
	    
		if (!open) {
			throw new IOException("Stream is closed.");
		}
		
		int result = input.read(sink, offset, length);
		if (result == -1) {
		    return -1;
		}
		
		// Only the bytes actually delivered (result, starting at offset) are digested, not the
		// full requested length. At end of stream no engine is updated.
		Iterator i = digests.values().iterator();
		
		while(i.hasNext()) {
			DigestEngine digester = (DigestEngine) i.next();
			// update the digests with the data read from the input stream
			digester.engineUpdate(sink, offset, result);
		}
		
		return result;
	}
}
