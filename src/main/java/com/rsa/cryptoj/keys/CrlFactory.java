package com.rsa.cryptoj.keys;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.cert.CRLException;
import java.util.List;

/**
 * CRL Factory, caches CRLs so they don't need to keep getting parsed over and over.
 */
public class CrlFactory
{
	/**
	 * 5 * 1024 * 1024 = 5,242,880 bytes. CRLs this size or larger are parsed on every call and
	 * never cached.
	 */
	private static final int MAX_CACHEABLE_SIZE = 5*1024*1024;
	/**
	 * Holds at most 500 parsed CRLs, shared by all callers.
	 */
	private static final LruCache cache = new LruCache (500);

	/**
	 * Instantiates a CrlImpl object and returns it.  The CrlImpl is stored in an internal cache for performance
	 * gains over repeated calls with the same data as the input.
	 *
	 * @param ctx the security context
	 * @param providers the allowed providers
	 * @param rawData the raw crl data
	 * @return a CrlImpl
	 * @throws CRLException if there's a problem parsing the bytes
	 */
	public static CrlImpl create (SecurityContext ctx, List providers, ByteBuffer rawData) throws CRLException
	{
		// Copying the remaining bytes gives a stable cache key. The rewind afterwards leaves the
		// caller's buffer at position zero for CrlImpl.
		byte[] array = new byte [rawData.remaining ()];
		rawData.get (array);
		((Buffer) rawData).rewind ();
		// The context is part of the key, so the same bytes under different contexts are parsed
		// separately. Providers are not, so a hit returns the instance built with the first
		// caller's providers.
		CacheKey key = new CacheKey (ctx, array);
		// only allow one thread to check the cache at a time.
		synchronized (CrlFactory.cache)
		{
			CrlImpl cachedValue = (CrlImpl)CrlFactory.cache.get (key);
			if (cachedValue == null)
			{
				// Parsing runs inside the lock, so other callers wait for it. A CRLException
				// propagates and nothing is cached.
				cachedValue = new CrlImpl (ctx, providers, rawData, array);
				if (array.length < CrlFactory.MAX_CACHEABLE_SIZE)
				{
					CrlFactory.cache.put (key, cachedValue);
				}
			}
			return cachedValue;
		}
	}

	/**
	 * Instantiates a CrlImpl object and returns it.  The CrlImpl is stored in an internal cache for performance
	 * gains over repeated calls with the same data as the input.
	 *
	 * @param rawData the raw crl data
	 * @return a CrlImpl
	 * @throws CRLException if there's a problem parsing the bytes
	 */
	public static CrlImpl create (ByteBuffer rawData) throws CRLException
	{
		return create (FipsContextHolder.getContext (), CipherProvider.allowed, rawData);
	}

}
