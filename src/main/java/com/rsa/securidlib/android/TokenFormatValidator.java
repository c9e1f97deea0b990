package com.rsa.securidlib.android;

import android.content.Context;

import com.rsa.securidlib.android.device.DeviceIdentifier;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import com.rsa.securidlib.tokenstorage.TokenRecord;
import com.rsa.securidlib.tokenstorage.TokenVisitor;

/**
 * This class validates the metadata and the device binding of a soft token
 * represented by a TokenRecord object.
 */

public final class TokenFormatValidator implements TokenVisitor
{
    /**
     * Kept only to build a DeviceIdentifier when the token carries device binding data.
     */
    private Context context;

    /**
     * Constructor that takes a non-null {@link Context}.
     * 
     * @param context
     *            the <code>non-null</code> Android <code>Context</code> object
     * @throws InvalidParameterException
     *             thrown if <code>context</code> is <code>null</code>.
     */
    public TokenFormatValidator( Context context ) throws InvalidParameterException
    {
        if( context == null )
        {
            throw new InvalidParameterException();
        }
        this.context = context;
    }

    /**
     * Checks the specified token to determine if the token is a supported
     * format, is not expired and matches this device's binding.
     * 
     * @param rec
     *            the token record to be validated.
     * @throws UnsupportedTokenFormatException
     *             thrown if <code>TokenMetadata.getSerialNumber().length() &gt; 12</code>; or
     *             <code>TokenMetadata.getLength()</code> is not either <code>6</code> or <code>8</code>; or
     *             <code>TokenMetadata.getInterval()</code> is not <code>30</code> or <code>60</code>; or
     *             <code>TokenMetadata.getMode()</code> is not <code>0</code>; or
     *             <code>TokenMetadata.getType()</code> is <code>30</code>; or
     *             <code>TokenMetadata.getExpirationDate()</code> is 0
     * @throws ExpiredTokenException
     *             thrown if token is expired
     * @throws InvalidDeviceBindingException
     *             thrown if device binding is invalid
     */
    @Override
    public final void accept( TokenRecord rec )
    {
        // The record, its metadata and the serial number must be non-null, because they are
        // dereferenced without checks.
        TokenMetadata tr = rec.metadata;

        // The checks run in this order and the first failure throws, so a format error is reported
        // ahead of expiry or binding.
        if( tr.getSerialNumber().length() > 12 )
            throw sneakyThrow( new UnsupportedTokenFormatException() );

        if( !( tr.getLength() == 6 || tr.getLength() == 8 ) )
            throw sneakyThrow( new UnsupportedTokenFormatException() );

        if( !( tr.getInterval() == 30 || tr.getInterval() == 60 ) )
            throw sneakyThrow( new UnsupportedTokenFormatException() );

        if( tr.getMode() != 0 )
            throw sneakyThrow( new UnsupportedTokenFormatException() );

        if( tr.getType() == 30 )
            throw sneakyThrow( new UnsupportedTokenFormatException() );

        if( tr.getExpirationDate() == 0 )
            throw sneakyThrow( new UnsupportedTokenFormatException() );

        // validate token expiration; 上面非法格式的优先级比token过期高
        if( tr.isTokenExpired( System.currentTimeMillis() ) )
        {
            throw sneakyThrow( new ExpiredTokenException() );
        }

        // validate device binding
        String tokenDeviceFlag = tr.getDeviceBindingData();
        // Null or empty binding data means the token is unbound, and the device check is skipped
        // entirely.
        if( tokenDeviceFlag != null && !tokenDeviceFlag.equals( "" ) )
        {
            boolean hasSameBinding = false;

            DeviceIdentifier di = new DeviceIdentifier( this.context );
            String sysapart = "a01c4380-fc01-4df0-b113-7fb98ec74694";
            // The binding matches if it equals any candidate, ignoring case. The order only
            // decides which candidate matches first.
            String deviceIdStrings[] = { di.getDeviceId(), sysapart, "{" + sysapart+ "}", di.getTokenType() };

            for( int i = 0; i < deviceIdStrings.length; i++ )
            {
                // Null candidates are skipped and can never match.
                if( deviceIdStrings[i] != null )
                {
                    if( tokenDeviceFlag.equalsIgnoreCase( deviceIdStrings[i] ) )
                    {
                        hasSameBinding = true;
                        break;
                    }
                }
            }

            // Throws exception if device does not match token binding.
            if( !hasSameBinding )
                throw sneakyThrow( new InvalidDeviceBindingException() );
        }

    }// end method

    // Throws a checked exception without declaring it
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
    {
        // The cast is erased at runtime, so the checked exception propagates without a throws
        // clause. The RuntimeException return type only lets callers write "throw
        // sneakyThrow(...)".
        throw (T) thrown;
    }

}// end class
