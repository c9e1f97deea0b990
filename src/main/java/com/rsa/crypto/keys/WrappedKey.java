/*
 * Pairs a CryptoKey with a KeyWiper, holding both in public fields that the constructor assigns.
 */
package com.rsa.crypto.keys;

import com.rsa.crypto.core.CryptoKey;
import com.rsa.crypto.wipe.KeyWiper;

public final class WrappedKey implements CryptoKey
{
    public WrappedKey(CryptoKey key, KeyWiper wiper)
    {
        super();
        this.wiper = wiper;
        this.key = key;
    }

    public KeyWiper  wiper;

    public CryptoKey key;
}
