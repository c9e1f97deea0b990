/*
 * Works as a map key built from a key type and encoded key bytes. Two keys are equal only when
 * they hold the same keyType instance, compared by reference, and arrays with equal contents. The
 * hash combines both and is computed lazily, then cached.
 */
package com.rsa.cryptoj.keys;

import java.util.Arrays;

public class CacheKey
{
    private volatile int          hashCache = 0;
    private final SecurityContext keyType;
    private final byte[]          encoded;

    public CacheKey(final SecurityContext initKeyType, final byte[] initEncoded)
    {
        keyType = initKeyType;
        encoded = initEncoded;
    }

    @Override
    public boolean equals(final Object that)
    {
        if (this == that)
        {
            return true;
        }
        if (that == null || CacheKey.class != that.getClass())
        {
            return false;
        }
        final CacheKey key = (CacheKey) that;
        if (keyType != key.keyType || !Arrays.equals(encoded, key.encoded))
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        // Zero marks the hash as not yet computed. Threads that race here just compute the same
        // value from final fields, so volatile is enough without a lock.
        if (hashCache == 0)
        {
            hashCache = keyType.hashCode() * 17 + Arrays.hashCode(encoded);
        }
        return hashCache;
    }
}
