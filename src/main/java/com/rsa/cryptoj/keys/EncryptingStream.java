/*
 * Encrypts written bytes in CBC mode with PKCS5 padding, using a BaseCipherSpi built at
 * construction. The key is either generated at the table's key size or supplied by the caller.
 * setOutputStream must be called before any write or close, because encryptChunk and close write
 * straight to output. Each write emits whatever ciphertext engineUpdate returns, and close emits
 * the final padded output, closes the output, releases the cipher and calls the closeable. getKey
 * and getParameters expose the key and parameters for the caller to record.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cms.CMSException;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import support.text.format.util.MessageUtils;

public class EncryptingStream extends OpenStateOutputStream {
    
	private static final String PADDING = "PKCS5Padding";

	private static final String MODE = "CBC";

	private final AlgorithmInfo algorithmInfo;
    
    private final BaseCipherSpi cipher;
    
    private SecretKey key;
    
    private final Closeable closeable;
    
    private OutputStream output;
    
    private AlgorithmParameterSpec parameters;

	private boolean open = true;
    
    /**
     * key stays null on this path, so createCipher generates a random key.
     */
    public EncryptingStream(String algorithmName, int keyLength, Closeable closeable, SecureRandom random, SecurityContext context) throws CMSException {
    	this.algorithmInfo = AlgorithmTable.findByTransform(algorithmName, keyLength);
    	if (this.algorithmInfo == null) {
    		throw new IllegalArgumentException("The algorithm " + algorithmName + " with key length " + keyLength + " is not supported.");
    	}
        this.closeable = closeable;
        this.cipher = createCipher(algorithmInfo, random, context);
    }
    
    public EncryptingStream(String algorithmName, SecretKey key, Closeable closeable, SecureRandom random, SecurityContext context) throws CMSException {
    	// The lookup uses the key length in bits; for example, a 16-byte key searches for the
    	// 128-bit variant of algorithmName.
    	this.algorithmInfo = AlgorithmTable.findByTransform(algorithmName, key.getEncoded().length * 8);
    	if (this.algorithmInfo == null) {
    		throw new IllegalArgumentException(MessageUtils.concat("The algorithm ", algorithmName, " is not supported."));
    	}
        // key must be set before createCipher runs, otherwise createCipher would generate a fresh
        // key and ignore this one.
        this.key = key;
        this.closeable = closeable;
        this.cipher = createCipher(algorithmInfo, random, context);
    }
    
    /**
     * Encrypt each chunk and write it to the output stream
     * @param source byte array
     * @param offset source array offset
     * @param length length of the array
     * @return number of encrypted bytes written
     * @throws CMSException
     */
    private int encryptChunk(byte[] source, int offset, int length) throws CMSException {
    	try {
    		// The returned array holds only what the cipher emits now. In CBC, input that does not
    		// complete a block stays in the cipher until a later update or the final call in
    		// close.
    		byte[] result = this.cipher.engineUpdate(source, offset, length);
    		this.output.write(result);
    		return result.length;
    	} catch (Exception e) {
    		throw new CMSException(e);
    	}
    }

    private BaseCipherSpi createCipher(AlgorithmInfo algorithmInfo, SecureRandom random, SecurityContext context) throws CMSException {
    	
    	BaseCipherSpi result;
        String algorithmName = algorithmInfo.getAlgorithmName();
        try {
	        result = (BaseCipherSpi) ServiceFactory.createCipher(algorithmName, context, CipherProvider.allowed);
	        result.engineSetMode(MODE);
	        result.engineSetPadding(PADDING);
	        int keySize = algorithmInfo.getKeySize();
	
	        if (this.key == null) {
	            // (keySize + 7) / 8 rounds bits up to whole bytes; for example, 128 gives 16 and
	            // 56 gives 7.
	            byte[] rawKey = new byte[(keySize + 7) / 8];
	            random.nextBytes(rawKey);
	            key = new SecretKeySpec(rawKey, algorithmName);
	        }
	        
	        // Generate parameter spec
	        parameters = algorithmInfo.generateParameterSpec(new int[]{keySize}, random);
	        // Algorithms whose table entry generates no parameters are initialized with only the
	        // key and the random source.
	        if (parameters == null) {
	            result.engineInit(Cipher.ENCRYPT_MODE, key, random);
	        } else {
	            result.engineInit(Cipher.ENCRYPT_MODE, key, parameters, random);
	        }
        } catch (Exception e) {
        	// Any failure during setup is wrapped in CMSException, with the cause's message
        	// appended.
        	throw new CMSException(MessageUtils.builder("Could not construct cipher for encryption.").append(e.getMessage()).toString());
        }
        return result;
    }
    
    public ObjectIdentifier2 getAlgorithm() {
        return this.algorithmInfo.getOid();
    }
    
    public void setOutputStream(OutputStream outputStream) {
        this.output = outputStream;
    }
    
    public AlgorithmParameterSpec getParameters() {
        return parameters;
    }
    
	@Override
	public boolean isOpen() {
		return this.open;
	}

	@Override
	public void close() throws IOException {
		
		if (this.open) {
			try {
				// open is cleared first, so a repeated close does nothing even if finishing
				// throws.
				this.open = false;
				// The final call with zero input bytes flushes the held-back data together with
				// padding. The one-byte array only supplies a non-null buffer.
				byte[] result;
				try {
					// End the encryption with an empty final input
					result = this.cipher.engineDoFinal(new byte[1], 0, 0);
				} catch (Exception e) {
					throw new CMSException(e);
				}
				this.output.write(result);
				this.output.close();
			} finally{
				// release the cipher being used
				this.cipher.releaseCipher();
				// The closeable runs after the cipher is released, whether or not writing the
				// final output succeeded.
				if (this.closeable != null) {
		            this.closeable.close();
		        }
			}
			
		}
	}

	public SecretKey getKey() {
    	return this.key;
    }

	@Override
	public void write(int arg0) throws IOException {
		// The single byte is wrapped in a one-element array and routed through the array path.
		this.write(new byte[]{(byte)arg0});
	}

	@Override
	public void write(byte[] arg0, int arg1, int arg2) throws IOException {
		// Writes after close raise IOException instead of being silently dropped.
		if (this.open ) {
			this.encryptChunk(arg0, arg1, arg2);
		} else {
			throw new IOException("Stream is closed.");
		}
	}

}
