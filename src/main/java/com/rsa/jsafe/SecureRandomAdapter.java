package com.rsa.jsafe;

import com.rsa.cryptoj.keys.RandomSource;
import com.rsa.cryptoj.keys.RandomSourceFactory;

import java.security.SecureRandom;

/**
 * Provides a means of wrapping an instance of
 * {@code java.security.SecureRandom} in a <i>JSAFE</i>
 * {@link com.rsa.crypto.SecureRandom} object.
 */
@Deprecated
final class SecureRandomAdapter extends RandomSourceFactory {

    private SecureRandomAdapter(SecureRandom base) {
        super(base);
    }

    /**
     * Returns a <i>JSAFE</i> {@link com.rsa.crypto.SecureRandom} object wrapping
     * the specified {@code SecureRandom}, or a default random source if
     * {@code source} is {@code null}.
     * @param source Java random source to wrap, if any.
     * @return An instance of {@code com.rsa.crypto.SecureRandom} wrapping
     *         {@code source}
     * @see #wrap(SecureRandom)
     */
    @Deprecated
    public static com.rsa.crypto.SecureRandom adapt(SecureRandom source) {
        // Unlike wrap, a null source gives the library default rather than null.
        return (source == null) ? RandomSource.getDefault() : wrap(source);
    }

    /**
     * Returns a <i>JSAFE</i> {@link com.rsa.crypto.SecureRandom} object wrapping
     * {@code base}, if it is not {@code null}. Reuses the existing
     * <i>JSAFE</i> {@code SecureRandom} if the supplied instance is one.
     * @param base {@link SecureRandom} to wrap, or {@code null}
     * @return {@code base} wrapped in an instance of
     *         {@link com.rsa.crypto.SecureRandom}, or {@code null} if
     *         {@code base} is {@code null}
     * @see #adapt(SecureRandom)
     */
    @Deprecated
    public static com.rsa.crypto.SecureRandom wrap(SecureRandom base) {
        // A null input gives null here. Callers that need a source should use adapt.
        if (base == null) return null;
        // An existing JSAFE random is unwrapped to its crypto random instead of being wrapped a
        // second time.
        if (base instanceof JSAFE_SecureRandom) {
            return ((JSAFE_SecureRandom) base).getCryptoRandom();
        }
        return new SecureRandomAdapter(base);
    }

    @Deprecated
    @Override
    public com.rsa.crypto.SecureRandom newInstance() {
        final java.security.SecureRandom base = random;
        // A new instance of a JSAFE random comes from its own crypto random, so it stays of the
        // same kind.
        if (base instanceof JSAFE_SecureRandom) {
            return ((JSAFE_SecureRandom)base).getCryptoRandom().newInstance();
        }
        return super.newInstance();
    }
}
