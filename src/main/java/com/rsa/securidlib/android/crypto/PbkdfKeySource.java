package com.rsa.securidlib.android.crypto;

import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Derives key bytes from a device identifier with PBKDF2 (SHA-256) of the
 * JsafeJCE provider, with the parameters of the password key in
 * SecureDatabase: an 8-byte zero salt, 10000 iterations, 128 bits.
 */
public final class PbkdfKeySource implements KeySource
{
    private static final byte[] salt = { 0, 0, 0, 0, 0, 0, 0, 0 };

    @Override
    public final byte[] getBytes2( String str )
    {
        try
        {
            // If the JsafeJCE provider is not registered, this throws NoSuchProviderException, a
            // GeneralSecurityException.
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance( "PBKDF2WithSHA256", "JsafeJCE" );
            // 128 is the key length in bits, so getEncoded gives 16 bytes.
            PBEKeySpec keySpec = new PBEKeySpec( str.toCharArray(), salt, 10000, 128 );
            byte[] key = keyFactory.generateSecret( keySpec ).getEncoded();
            // clearPassword wipes the char copy held by PBEKeySpec; str itself stays as it is.
            keySpec.clearPassword();
            return key;
        }
        catch( GeneralSecurityException e )
        {
            // The cause is dropped, so every failure reads as an inaccessible device ID.
            throw new DeviceIDInaccessibleException();
        }
    }
}
