package com.rsa.securidlib.android.crypto;

/**
 * Interface for all classes needing to provide encryption keys.
 */

public interface KeySource
{
    /**
     * This method takes a string and returns key bytes derived from that
     * string.
     * 
     * @param str
     *            the string to convert to <code>byte[]</code>
     * @return the derived bytes
     */
    byte[] getBytes2( String str );

}
