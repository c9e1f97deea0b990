/*
 * Sets up the JsafeJCE provider in FIPS mode and serves as the library's crypto backend. It does
 * AES encryption and decryption through one AesCipher, wipes arrays through the shared
 * SecureRandomSource, fills arrays from a CTRDRBG generator, and builds key lists from the string
 * values held in the TokenInfo2 store. The constructor must finish first, because it removes stale
 * FIPS files, loads the module and registers the provider by name before it builds the AesCipher.
 * Each list entry is turned into key bytes by a KeySource that is chosen for that entry from the
 * app settings.
 */
package com.rsa.securidlib.android.crypto;

import android.content.Context;

import com.rsa.fips.ProviderLocator;
import com.rsa.jsafe.android.AndroidFips140Loader;
import com.rsa.jsafe.crypto.CryptoJ;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.provider.SensitiveData;
import com.rsa.keys.errors.KeyException;
import com.rsa.securidlib.TokenInfo2;
import com.rsa.securidlib.android.device.DeviceIdKey;
import com.rsa.securidlib.android.device.DeviceIdentifier;
import com.rsa.securidlib.android.storage.AppSettings;
import com.rsa.securidlib.crypto.engine.CryptoBackend;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;

import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.HashMap;
import java.util.Vector;

/**
 * This class provides FIPS-mode cryptography through the JsafeJCE provider.
 * Encryption/decryption is performed with an {@link AesCipher} object, and
 * key bytes are derived from the device identifier values by a
 * {@link KeySource}.
 */

public class FipsCryptoProvider implements CryptoBackend
{
    private static final String className = "com.rsa.securidlib.android.f.l";
    private AesCipher cipher;
    private SecureRandomSource random;
    private TokenInfo2 tokenStore;

    /**
     * @param context
     *            the Android Application context
     * @param tokenStore
     *            the TokenInfo2 object which supplies the device identifier values
     * @param aesMode
     *            the Aes mode
     * @param pMode
     *            the Padding mode
     * @throws SecurIDLibException
     *             when an fips error occurs
     */
    public FipsCryptoProvider( Context context, TokenInfo2 tokenStore, AesMode aesMode, PaddingMode pMode ) throws SecurIDLibException
    {
        if( context == null )
        {
            throw new InvalidParameterException();
        }

        if( tokenStore == null )
        {
            throw new InvalidParameterException();
        }

        // Stale FIPS files are removed from the app's files directory before the module is loaded
        // from the raw resource below.
        NativeLibraryCleaner.clearNativeLibraries( context );

        // look up the FIPS module raw resource
        int resId = context.getResources().getIdentifier( "jcmandroidfips", "raw", context.getPackageName() );
        // getIdentifier returns 0 when the package has no raw resource with that name.
        if( resId == 0 )
        {
            throw new SecurIDLibException( "unable to load jcmandroidfips.raw resource for FIPS_MODE" );
        }

        // load FIPS library for android
        if( !AndroidFips140Loader.isLoaded() )
            AndroidFips140Loader.load( context, resId );
        // The module is loaded at most once per process, guarded by isLoaded. The provider created
        // here is registered only if no provider named JsafeJCE is installed yet.
        Provider jsafeJce = ProviderLocator.createProvider();

        // add provider to cryptoj security
        if( Security.getProvider( "JsafeJCE" ) == null )
        {
            try
            {
                Security.addProvider( jsafeJce );
            }
            catch( Exception e )
            {
                throw new SecurIDLibException( "Failed to install security proivider ".concat( "JsafeJCE" ) );
            }
        }

        // FIPS mode is switched on only after the provider is registered, and a rejection aborts
        // construction.
        try
        {
            // set to FIPS mode
            CryptoJ.setMode( 0 );
        }
        catch( JSAFE_InvalidUseException e )
        {
            throw new SecurIDLibException( "unable to set FIPS_MODE" );
        }

        // AesCipher asks for its ciphers from the provider named JsafeJCE, so it must be built
        // after registration. A mode or padding the provider lacks surfaces as
        // InvalidParameterException.
        this.cipher = new AesCipher( aesMode, pMode );
        this.random = SecureRandomSource.getInstance();
        this.tokenStore = tokenStore;

    }

    @Override
    public final void setSeed( byte[] bytes ) throws EncryptFailException
    {
        if( bytes == null || bytes.length == 0 )
            return;

        try
        {
            if( bytes.length != 0 )
            {
                SecureRandom rand = null;
                try 
                {
                    // The bytes argument is output, not a seed: it is overwritten in place with
                    // CTRDRBG output seeded from 20 bytes of a default SecureRandom. Any failure
                    // becomes KeyException and then EncryptFailException.
                    rand = SecureRandom.getInstance("CTRDRBG", "JsafeJCE");
                    // 生成安全的随机种子
                    byte[] t = new SecureRandom().generateSeed(20);
                    rand.setSeed(t);
                    rand.nextBytes(bytes);
                } 
                catch( Exception e ) 
                {
                    throw new KeyException();
                } finally
                {
                    // The generator state is cleared on both the success path and the failure
                    // path.
                    if( rand != null )
                        SensitiveData.clear( rand );
                }
            }
        }
        catch( KeyException ke )
        {
            throw new EncryptFailException();
        }
    }

    @Override
    public final byte[] encrypt( byte[] dataToEncrypt, byte[] digest )
    {
        // AesCipher uses the first 16 bytes of digest as the key, so digest needs at least 16
        // bytes. Null or empty arguments raise InvalidParameterException without it being
        // declared.
        return cipher.encrypt( dataToEncrypt, digest );
    }

    @Override
    public final byte[] decrypt( byte[] encryptedData, byte[] digest ) throws DecryptFailException
    {
        return cipher.decrypt( encryptedData, digest );
    }

    @Override
    public final void erase(byte[] data)
    {
        try
        {
            if( data == null || data.length == 0 )
                return;
            // Overwrites data in place with SHA1PRNG bytes. A KeyException is rethrown as
            // EncryptFailException through sneakyThrow, so it escapes without being declared.
            random.wipe( data );
        }
        catch( KeyException ke )
        {
            throw sneakyThrow( new EncryptFailException() );
        }
    }

    @Override
    public final Vector getTokenList() throws DeviceIDInaccessibleException
    {
        if( tokenStore == null )
            throw new DeviceIDInaccessibleException();
        HashMap keys = tokenStore.getAttributes();
        Vector vec = new Vector( keys.keySet().size() );

        // Walks the device-ID key order, skips the primary key and reads each value under its
        // order number minus one. For example, order 1, 2, 3 with primary key 1 reads map keys 1
        // and 2. Missing values add null, so vector positions stay aligned with the key order.
        for( int index : DeviceIdKey.getKeyOrder() )
        {
            if( index != DeviceIdKey.primaryKey )
                add( vec, (String) keys.get( new Integer( --index ) ) );// minus 1 here to make a correct index
        }
        return vec;
    }

    @Override
    public final Vector getDeviceList() throws DeviceIDInaccessibleException
    {
        if( tokenStore == null )
            throw new DeviceIDInaccessibleException();
        HashMap keys = tokenStore.getExtraData();
        Vector vec = new Vector( keys.keySet().size() );

        for( int index : DeviceIdKey.getKeyOrder() )
        {
            if( index != DeviceIdKey.primaryKey )
                add( vec, (String) keys.get( new Integer( --index ) ) );// minus 1 here to make a correct index
        }
        return vec;
    }

    private void add( Vector vec, String element )
    {
        // A null value is kept as a null slot rather than dropped.
        if( element == null )
            vec.add( null );
        else
            vec.add( chooseKeySource().getBytes2( element ) );
    }

    private KeySource chooseKeySource()
    {
        // A new KeySource is made on every call. PbkdfKeySource is used only when the store is a
        // DeviceIdentifier and its app settings name PBKDF, ignoring case, as the biometric key
        // algorithm; every other case uses SeedDeriver.
        if( tokenStore instanceof DeviceIdentifier ) // choose between PBKDF and SeedDeriver
        {
            // pbkdf only if specified in settings
            Context context = ( (DeviceIdentifier) tokenStore ).context;
            String bkt = AppSettings.getInstance( context ).getBiometricKeyAlg();

            if( "PBKDF".equalsIgnoreCase( bkt ) )
            {
                return new PbkdfKeySource();
            }
            else
            {
                return new SeedDeriver(); 
            }
           
        }
        return new SeedDeriver();
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
    {
        // The cast is erased at runtime, so the checked exception passes through callers that do
        // not declare it. The return type only lets callers write throw.
        throw (T) thrown;
    }
}// end class
