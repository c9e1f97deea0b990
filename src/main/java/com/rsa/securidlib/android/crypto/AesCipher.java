package com.rsa.securidlib.android.crypto;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class encrypts and decrypts byte arrays using AES with the mode and
 * padding given by the {@link AesMode} and {@link PaddingMode} types.
 * <p>
 * This class is used by the FipsCryptoProvider class for encryption and
 * decryption.
 */

// CBC and CTR modes use a fixed 16-byte IV.
public final class AesCipher
{
    private static final byte[] ivBytes = { 40, -9, -98, -88, 127, 90, 87, -79, -125, 49, -52, -45, -32, -87, 7, 52 };
    private AlgorithmParameterSpec ivSpec;
    private boolean usesIv;
    private String cipherMode;
    private String padding;
    private Cipher encryptCipher;
    private Cipher decryptCipher;

    /**
     * Constructor that builds a cipher.
     * 
     * @param mode
     *            the AES encryption mode.
     * @param padding
     *            The AES padding type.
     * @throws InvalidParameterException
     *             if either <code>mode</code> or
     *             <code>padding</code> is
     *             <code>null</code>, or the cipher is not available.
     */
    public AesCipher( AesMode mode, PaddingMode padding ) throws InvalidParameterException
    {
        if( mode == null || padding == null )
        {
            throw new InvalidParameterException();
        }

        this.cipherMode = mode.toString();
        this.padding = padding.toString();
        usesIv = false;

        if( cipherMode == AesMode.CBC.toString() || cipherMode == AesMode.CTR.toString() )
        {
            // Only CBC and CTR are initialized with the fixed IV. Every other mode is initialized
            // with the key alone.
            ivSpec = new IvParameterSpec( ivBytes );
            usesIv = true;
        }

        // JsafeJCE must recognise this transformation, or construction fails with
        // InvalidParameterException.
        String cipherTransform = "AES/" + cipherMode + "/" + this.padding;
        
        try
        {
            // The JsafeJCE provider must already be registered. Any missing provider, algorithm or
            // padding is reported as InvalidParameterException.
            encryptCipher = Cipher.getInstance( cipherTransform, "JsafeJCE" );
            decryptCipher = Cipher.getInstance( cipherTransform, "JsafeJCE" );
        }
        catch( NoSuchPaddingException ex )
        {
            throw new InvalidParameterException();
        }
        catch( NoSuchAlgorithmException ex )
        {
            throw new InvalidParameterException();
        }
        catch( NoSuchProviderException ex )
        {
            throw new InvalidParameterException();
        }

    }

    /**
     * Initialize the ciphers with the supplied key.
     * 
     * @param skey
     *            the SecretKeySpec to use.
     * @throws InvalidAlgorithmParameterException
     *             if the IV is rejected.
     * @throws InvalidKeyException
     *             if the key is rejected.
     */
    private void initCiphers( SecretKeySpec skey ) throws InvalidAlgorithmParameterException, InvalidKeyException
    {
        // Both ciphers are re-initialized on every encrypt and decrypt call, so each call starts
        // from fresh state with the given key.
        if( usesIv )
        {
            encryptCipher.init( Cipher.ENCRYPT_MODE, skey, ivSpec );
            decryptCipher.init( Cipher.DECRYPT_MODE, skey, ivSpec );
        }
        else
        {
            encryptCipher.init( Cipher.ENCRYPT_MODE, skey );
            decryptCipher.init( Cipher.DECRYPT_MODE, skey );
        }
    }

    /**
     * Decrypt the specified encryptedBytes using the first 16 bytes of the
     * supplied digest as a key.
     * 
     * @param encryptedBytes
     *            the data to decrypt.
     * @param digest
     *            the key to use.
     * @return the decrypted data.
     * @throws DecryptFailException
     *             if decryption fails.
     * @throws InvalidParameterException
     *             if encryptedBytes or digest is null or empty.
     */
    public final byte[] decrypt( byte[] encryptedBytes, byte[] digest ) throws DecryptFailException
    {
        if( encryptedBytes == null || digest == null || encryptedBytes.length == 0 || digest.length == 0 )
        {
            throw sneakyThrow( new InvalidParameterException() );
        }

        // Only the first 16 bytes of the digest form the AES-128 key. For example, a 32-byte
        // digest contributes only its first half. A digest shorter than 16 bytes makes arraycopy
        // throw IndexOutOfBoundsException.
        byte[] actualKey = new byte[16];
        System.arraycopy( digest, 0, actualKey, 0, 16 );
        try
        {
            initCiphers( new SecretKeySpec( actualKey, "AES" ) );
            decryptCipher.getOutputSize( encryptedBytes.length );
            return decryptCipher.doFinal( encryptedBytes );
        }
        catch( GeneralSecurityException ex )
        {
            // Any GeneralSecurityException, including bad padding, is reported as
            // DecryptFailException.
            throw new DecryptFailException();
        }

    }

    /**
     * Encrypt the specified bytes using the first 16 bytes of the supplied
     * digest as a key.
     * 
     * @param bytes
     *            the message text to encrypt.
     * @param digest
     *            the key to use.
     * @return the encrypted message.
     * @throws EncryptFailException
     *             if encryption fails.
     * @throws InvalidParameterException
     *             if bytes or digest is null, or digest is empty.
     */
    public final byte[] encrypt( byte[] bytes, byte[] digest )
    {
        // Unlike decrypt, an empty plaintext is accepted here.
        if( bytes == null || digest == null || digest.length == 0 )
        {
            throw sneakyThrow( new InvalidParameterException() );
        }

        byte[] actualKey = new byte[16];
        System.arraycopy( digest, 0, actualKey, 0, 16 );
        try
        {
            initCiphers( new SecretKeySpec( actualKey, "AES" ) );
            encryptCipher.getOutputSize( bytes.length );
            return encryptCipher.doFinal( bytes );
        }
        catch( GeneralSecurityException ex )
        {
            // encrypt declares no checked exceptions, so EncryptFailException goes out through
            // sneakyThrow.
            throw sneakyThrow( new EncryptFailException() );
        }

    }

    // Throws a checked exception without declaring it
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
    {
        throw (T) thrown;
    }

}
