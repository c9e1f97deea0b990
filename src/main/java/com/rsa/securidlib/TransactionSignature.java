/*
 * Keeps a transaction signature sealed in a SealedSecret and exposes it either as raw bytes or as
 * the short code from TokenSigner.toEightDigitCode; only same-package code can construct one.
 */
package com.rsa.securidlib;

import com.rsa.securidlib.crypto.TokenSigner;
import com.rsa.securidlib.crypto2.SealedSecret;
import com.rsa.securidlib.exceptions.TransactionSigningException;

public final class TransactionSignature {
	private SealedSecret secret;		
    public static final int SHORT_SIGNATURE_LENGTH = 8;

	private TransactionSignature()
    {        
    }

    /**
     * Seals the bytes, then passes the caller's array to wipeAll. A null input leaves secret null,
     * so both getters then throw TransactionSigningException.
     */
    TransactionSignature(byte longSignature[])
    {
        if(longSignature != null)
        {
            secret = new SealedSecret(longSignature);
            SealedSecret.wipeAll(longSignature);
        }
    }
    
    public final byte [] getLongSignature() throws TransactionSigningException
    {
    	try {
    		return secret.getPlainData();
    	} catch (Exception e) {
    		throw new TransactionSigningException();
    	}
    }
 
    
	public final String getShortSignature() throws TransactionSigningException
    {
    	try {
            return TokenSigner.toEightDigitCode(secret.getPlainData());
        } catch (Exception e) {
            throw new TransactionSigningException();
        }   
    }	

}
