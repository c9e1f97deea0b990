package com.rsa.securidlib.android.crypto;

import java.security.SecureRandom;

import com.rsa.keys.errors.KeyException;
import com.rsa.crypto.wipe.KeyWiper;

/**
 * This class creates instances of SecureRandom algorithm SHA1PRNG and uses the
 * instance to wipe <code>byte[]</code> data.
 * <p>
 * This is a singleton object. The singleton instance is created on first use.
 * <p>
 */

public final class SecureRandomSource implements KeyWiper
{
    /**
     * Created lazily. Access goes through the synchronized getInstance, so only one instance is
     * ever made.
     */
    private static SecureRandomSource instance;

    /**
     * Constructor that calls super()
     */
    private SecureRandomSource()
    {
    }

    /**
     * Get and return an instance of SecureRandomSource. Instantiate it if needed.
     * 
     * @return an instance of this class
     */
    public static synchronized SecureRandomSource getInstance()
    {
        if( instance == null )
            instance = new SecureRandomSource();

        return instance;
    }

    //---------------------------------------------------

    /**
     * @param bytes
     *            wipe the specified <code>byte[]</code> by overwriting it with
     *            random bytes; null or empty arrays are ignored.
     * @throws KeyException
     *             if an exception occurs during building or iterating the
     *             SecureRandom algorithm
     */
    @Override
    public final void wipe( byte[] bytes ) throws KeyException
    {
        if( bytes == null || bytes.length == 0 )
            return;
        try
        {
            // A new generator is obtained on each call, so the shared instance keeps no generator
            // state between calls.
            SecureRandom rand = SecureRandom.getInstance( "SHA1PRNG" ); // pseudo-random number generator
            rand.nextBytes( bytes );
        }
        catch( Exception e )
        {
            // Any failure, including a missing SHA1PRNG algorithm, is reported as KeyException.
            throw new KeyException();
        }
    }// end method

}// end class
