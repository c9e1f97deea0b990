package com.rsa.securidlib.android.crypto;

import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements HMAC algorithm SHA256
 */

public final class HmacSha256
{
    private Mac mac;
    private SecretKeySpec mKeySpec;

    /**
     * Constructor
     * 
     * @param key
     *            the key
     * @throws CryptoInitializationException
     *             if the key is null or empty, or there is a problem
     *             initializing the class
     */
    public HmacSha256( byte[] key ) throws CryptoInitializationException
    {
        // An empty key is rejected here, before SecretKeySpec would reject it with
        // IllegalArgumentException.
        if( key == null || key.length == 0 )
            throw new CryptoInitializationException();

        try
        {
            // Requires the JsafeJCE provider to be registered already. A missing algorithm or
            // provider becomes CryptoInitializationException.
            mac = Mac.getInstance( "HmacSHA256", "JsafeJCE" );
        }
        catch( NoSuchAlgorithmException e1 )
        {
            throw new CryptoInitializationException();
        }
        catch( NoSuchProviderException e )
        {
            throw new CryptoInitializationException();
        }

        try
        {
            mKeySpec = new SecretKeySpec( key, "HmacSHA256" );
        }
        catch( IllegalArgumentException iae )
        {
            throw new CryptoInitializationException();
        }

        try
        {
            // The Mac is initialized only once. doFinal resets it, so the same object can compute
            // further digests with the same key.
            mac.init( mKeySpec );
        }
        catch( Exception ex )
        {
            throw new CryptoInitializationException();
        }
    }// end method

    /**
     * This method updates the digest using the specified data.
     * 
     * @param data
     *            the data
     * @throws CryptoInitializationException
     *             if there is a problem initializing the class
     * @throws InvalidParameterException
     *             if data is null
     */
    public void update( byte[] data ) throws CryptoInitializationException, InvalidParameterException
    {
        if( data == null )
        {
            // A null input is rejected before it reaches the Mac.
            throw new InvalidParameterException();
        }

        try
        {
            mac.update( data );
        }
        catch( IllegalStateException e )
        {
            throw new CryptoInitializationException();
        }
    }// end method

    /**
     * This method runs the final computation of the digest.
     * 
     * @return the digest created
     * @throws CryptoInitializationException
     *             if there is a problem initializing the class
     */
    public byte[] digest() throws CryptoInitializationException
    {
        try
        {
            // Returns the digest of all data passed to update since construction or the previous
            // digest call.
            return mac.doFinal();
        }
        catch( IllegalStateException ex )
        {
            throw new CryptoInitializationException();
        }
    }// end method
}// end class
