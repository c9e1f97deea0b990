package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cms.CMSException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import support.text.format.util.MessageUtils;

/*
 * DecryptingStream -> Followed Chunked stream pattern to decrypt incoming data
 * 
 * InputStream has methods such as read() which reads the input stream. We are handling
 * read() according to the chunk framework pattern and using BaseCipherSpi mechanism for decrypting data.
 * It is like an interceptor which decrypts the incoming data.
 */

public class DecryptingStream extends OpenStateInputStream {

    /**
     * Padding and mode are fixed, so the key, the algorithm and the encoded parameters are the
     * only inputs that can vary.
     */
    private static final String PADDING = "PKCS5Padding";
    
    private static final String MODE = "CBC";

    private final InputStream input;
    
    private final BaseCipherSpi cipher;
    
    private final int blockSize;
    
    /**
     * Holds decrypted bytes that did not fit in the caller's array. The next read returns them
     * first, taking bytes from bufferOffset up to bufferLength.
     */
    private final byte[] buffer;
    
    /**
     * Set once the input has hit end of stream and engineDoFinal has run. After that, only bytes
     * still in buffer can be returned.
     */
    private boolean finished;
    
    private int bufferOffset;
    
    private int bufferLength;
    
    private boolean open = true;
    
    private final Closeable closeable;

    public DecryptingStream(InputStream input, AlgorithmIdentifier algorithm, byte[] contentEncryptionKey, Closeable closeable, SecurityContext context) {
        this.input = input;
        AlgorithmInfo algorithmInfo = AlgorithmTable.findByOid(algorithm.getOid());
        if (algorithmInfo == null) {
            throw new IllegalArgumentException(MessageUtils.builder("The algorithm ").append(algorithm.getOid()).append(" is not supported for CMS.").toString());
        }
        // The encoded parameters may decode to null. createCipher then initialises the cipher
        // without a parameter spec.
        AlgorithmParameterSpec parameterSpec = algorithmInfo.decodeParameterSpec(null, algorithm.getParameters());
        cipher = createCipher(algorithmInfo, contentEncryptionKey, parameterSpec, context);
        blockSize = algorithmInfo.getBlockSize();
        buffer = new byte[blockSize];
        this.closeable = closeable;
    }

    /**
     * Any failure in lookup, mode, padding or init is reported as the single
     * IllegalArgumentException below.
     */
    private BaseCipherSpi createCipher(AlgorithmInfo algorithmInfo, byte[] contentEncryptionKey, AlgorithmParameterSpec parameterSpec, SecurityContext context) {
        String transform = algorithmInfo.getAlgorithmName();
        BaseCipherSpi result;
        try{
	        result = (BaseCipherSpi) ServiceFactory.createCipher(transform, context, CipherProvider.allowed);
	        result.engineSetMode(MODE);
	        result.engineSetPadding(PADDING);
	        SecretKeySpec keySpec = new SecretKeySpec(contentEncryptionKey, transform);
	        if (parameterSpec == null) {
	        	result.engineInit(Cipher.DECRYPT_MODE, keySpec, null);
	        } else {
	        	result.engineInit(Cipher.DECRYPT_MODE, keySpec, parameterSpec, null);
	        }
        } catch(Exception e) {
        	throw new IllegalArgumentException(MessageUtils.concat("Problem with ", transform, " and/or key size. Check FIPS140 mode."));
        	
        }
        
        return result;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    /**
     * 
     * Close the stream so that it can release the resources 
     */
    @Override
    public void close() throws IOException {
        if (!open) {
            return;
        }
        // The cipher is released and the closeable closed even if input.close throws. Errors from
        // the closeable are ignored.
        try {
	        input.close();
	        open = false;
        } finally {
        	// release the cipher being used
        	this.cipher.releaseCipher();
	        if (closeable != null) {
	            try {
	                closeable.close();
	            } catch (IOException e) {
	            	// ignore
	            }
	        }
        }
    }

    @Override
    public int read() throws IOException {
        byte[] result = new byte[1];
        if (read(result) == -1) {
            return -1;
        } else {
            // Masking gives 0..255, so a data byte of 0xFF is not mistaken for the -1
            // end-of-stream value.
            return result[0] & 0xFF;
        }
    }

    /**
     *	read() is implemented in chunk / frame pattern.
     *  
     */
    @Override
    public int read(byte[] sink, int offset, int length) throws CMSException {
    	
        if (!open) {
            return -1;
        }
        
        // empty read, do nothing 
        if (length == 0) {
            return 0;
        }
        
        int result = 0;
        int sinkAvailable = length;
        
        try {
        	// First step is to use up any previously buffered data.
            if (bufferLength > bufferOffset) {
                int l = (bufferLength - bufferOffset >= sinkAvailable) ? sinkAvailable : (bufferLength - bufferOffset);
                System.arraycopy(buffer, bufferOffset, sink, offset, l);
                bufferOffset += l;
                result += l;
                // update counter to know how many bytes left in the sink 
                sinkAvailable -= l;
            }
        
        	// If we've finished then we don't try and read any more data.
	        if (finished) {
	            return (result > 0) ? result : -1;
	        }
	
	        // If we have a full sink then we can return without reading anything
	        if (result == length) {
	            return result;
	        }
	        // Reaching here means the buffer was fully drained, so both indexes restart at zero
	        // before new leftovers are stored.
	        bufferOffset = 0;
	        bufferLength = 0;
	        
	        // Set up the buffer that we will try and read into.
	        // this is being used while reading the chunks.
	        byte[] datagram = new byte[sinkAvailable + blockSize - (sinkAvailable % blockSize)];
		
	        // we keep reading the chunks until some output is produced or the input ends
	        do {
	            int readSize = input.read(datagram, 0, datagram.length);
	            if (readSize == -1) {
	            	// Finish decrypting
	            	byte[] called = cipher.engineDoFinal(new byte[1], 0, 0);
	                int e = called.length;
	                int l = (sinkAvailable > e) ? e : sinkAvailable;
	                
	                // copy contents of buffer of length l at offset into other byte array 
	                System.arraycopy(called, 0, sink, offset + result, l);
	                result += l;
	                if (e != l) {
	                    System.arraycopy(called, l, buffer, 0, e - l);
	                    bufferLength = e - l;
	                }
	                finished = true;
	            } else {
	            	// While data to consume in input stream
	            	byte[] e = cipher.engineUpdate(datagram, 0, readSize);
	                int l = (sinkAvailable > e.length) ? e.length : sinkAvailable;
	                
	                // copy first l bytes from source buffer to sink buffer 
	                System.arraycopy(e, 0, sink, offset + result, l);
	                result += l;
	                if (e.length != l) {
	                    System.arraycopy(e, l, buffer, 0, e.length - l);
	                    bufferLength = e.length - l;
	                }
	            }
	        } while (result == 0 && !finished) ;
        } catch (Exception e) {
        	throw new CMSException(e);
        }
        
        return (result > 0 ? result : -1);
    }

}
