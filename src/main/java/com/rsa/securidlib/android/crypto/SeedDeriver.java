package com.rsa.securidlib.android.crypto;

import com.rsa.securidlib.crypto.engine.CryptoProvider;

import java.nio.charset.StandardCharsets;

/**
 * Derives key bytes from a device identifier with the library's MAC chain
 * ({@link CryptoProvider#mixBytes}); used unless the settings choose PBKDF.
 */
public final class SeedDeriver implements KeySource
{
    @Override
    public final byte[] getBytes2( String str )
    {
        // UTF-8 is fixed so the same identifier gives the same bytes whatever the default charset.
        return CryptoProvider.mixBytes( str.getBytes( StandardCharsets.UTF_8 ) );
    }
}
