package com.rsa.securidlib.models;

/**
 * Token record used during token import processing.
 */
public interface TokenRecord {
    
    /** Return the metadata for this token. */
    com.rsa.securidlib.models.ITokenMetadata getMetadata();
    
    /** Return the secret source of this token. */
    com.rsa.securidlib.crypto2.SecretSource getSecretSource();
    
    
    /**
     * Set the expiration date on this Token.
     * @param val Expiration date
     */
    public void setExpiry(long val);

    /**
     * Sets the token version.
     * @param val Token version
     */
    public void setVersion(int val);
}
