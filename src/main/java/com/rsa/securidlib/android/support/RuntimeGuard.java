package com.rsa.securidlib.android.support;

import com.rsa.securidlib.crypto.engine.CryptoProvider;
import com.rsa.securidlib.exceptions.CryptoInitializationException;

/**
 * Checks that the runtime a token code depends on is in place: the crypto
 * backend that seals PINs and seeds must be installed.
 */
public final class RuntimeGuard
{
    private RuntimeGuard()
    {
    }

    /**
     * Throws rather than returning false, so a caller stops before any PIN or seed is sealed.
     */
    public static void check() throws CryptoInitializationException
    {
        if( !CryptoProvider.getInstance().isReady() )
        {
            throw new CryptoInitializationException();
        }
    }
}
