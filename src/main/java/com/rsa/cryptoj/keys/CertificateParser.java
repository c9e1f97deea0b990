package com.rsa.cryptoj.keys;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.cert.CertificateException;
import java.util.List;

public class CertificateParser {
    private static final int MAX_CACHED_BYTES = 1024 * 1024 * 5;
    private static final LruCache cache = new LruCache(500);

    public static X509CertImpl parseCached(SecurityContext context, List providers, ByteBuffer buffer) throws CertificateException {
        // Copy the buffer.
        byte[] bytes = new byte[buffer.remaining()];
        // The bytes are read out first. rewind sets the position to 0, not back to where it was,
        // so callers must pass a buffer that starts at 0.
        buffer.get(bytes);

        // Leave a rewound buffer in the event of thrown CertificateException.
        ((Buffer) buffer).rewind();

        // Check if a cached instance exists.
        CacheKey key = new CacheKey(context, bytes);
        // Parsing happens inside the lock, so concurrent callers with the same bytes and context
        // share one instance. The key includes the context, so each context gets its own entry.
        synchronized (cache) {
            X509CertImpl cached = (X509CertImpl) cache.get(key);
            if (cached == null) {

                // Create a new instance and an entry in the cache.
                cached = new X509CertImpl(context, providers, buffer, bytes);
                // Encodings of 5 MiB or more are parsed every time and never kept in the cache.
                if (bytes.length < MAX_CACHED_BYTES) {
                    cache.put(key, cached);
                }
            }

            return cached;
        }
    }

    public static X509CertImpl parse(ByteBuffer buffer) throws CertificateException {
        return parseCached(FipsContextHolder.getContext(), CipherProvider.allowed, buffer);
    }
}
