/*
 * Encrypts data to an RSA public key with PKCS#1 v1.5 type 2 padding, and needs a fixed call
 * order: initialize must succeed first, because it creates the random generator that process draws
 * padding bytes from and that isReady tests. process then builds one padded block of the modulus
 * length and hands it to RawRsaCipher for the exponentiation.
 */
package com.rsa.securidlib.android.crypto.engine;

import com.rsa.crypto.keys.RsaKey;
import com.rsa.crypto.math.BigNumber;
import com.rsa.crypto.raw.RawRsaCipher;
import com.rsa.ctkip.provision.CryptoProvider;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Provisioning crypto: encrypts data to the server's RSA public key with PKCS#1 v1.5 (type 2)
 * padding, the modular exponentiation done by the raw RSA engine. initialize seeds the random
 * generator of the padding.
 */
public final class CipherCodec implements CryptoProvider
{
    /**
     * Stays null until initialize succeeds; process throws CryptoInitializationException while it
     * is null.
     */
    private SecureRandom random = null;

    @Override
    public final boolean isReady()
    {
        return random != null;
    }

    @Override
    public final void initialize( byte[] configData ) throws CryptoInitializationException, EncryptFailException
    {
        if( configData == null || configData.length == 0 )
        {
            throw new CryptoInitializationException();
        }
        try
        {
            SecureRandom rand = SecureRandom.getInstance( "SHA1PRNG" );
            // Drawing one byte first makes SHA1PRNG seed itself, so the following setSeed adds
            // configData to that seed instead of making configData the only seed.
            rand.nextBytes( new byte[1] );
            rand.setSeed( configData );
            // Assigned only after seeding has worked, so a failed call leaves the field as it was.
            random = rand;
        }
        catch( NoSuchAlgorithmException e )
        {
            throw new CryptoInitializationException();
        }
    }

    /**
     * @param data the data to encrypt, at most the modulus length less 11 bytes
     * @param sendKey the public exponent
     * @param recvKey the modulus of the receiver's key
     */
    @Override
    public final byte[] process( byte[] data, BigNumber sendKey, BigNumber recvKey )
            throws CryptoInitializationException, InvalidParameterException
    {
        if( random == null )
        {
            throw new CryptoInitializationException();
        }
        // k is the modulus length in whole bytes; for example, 2048 bits give (2048+7)/8 = 256, so
        // data may be at most 245 bytes, since 11 go to the leading 0, the type byte 2, at least
        // eight padding bytes and the 0 separator.
        int k = ( recvKey.bitLength() + 7 ) / 8;
        if( data == null || data.length > k - 11 )
        {
            throw new InvalidParameterException();
        }
        byte[] block = new byte[k];
        block[1] = 2;
        // Nonzero random bytes fill indices 2 to k-len-2 and block[k-len-1] stays 0 as the
        // separator; with k 256 and 245 data bytes that is 2..9, separator at 10, data from 11,
        // and a zero in the padding would be taken for the separator.
        for( int i = 2; i < k - data.length - 1; i++ )
        {
            do
            {
                block[i] = (byte) random.nextInt( 256 );
            }
            while( block[i] == 0 );
        }
        System.arraycopy( data, 0, block, k - data.length, data.length );
        RawRsaCipher rsa = new RawRsaCipher();
        rsa.init( true, new RsaKey( recvKey, sendKey ) );
        return rsa.doFinal( block, 0, k );
    }
}
