package com.rsa.jsafe.provider;

/**
 * A cache for downloaded revocation data, keyed by bytes.
 */
public interface CacheInterface {

    /** Returns the item stored under the key, or null when there is none or it has expired. */
    byte[] getItem(byte[] key);

    /** Stores the item under the key for the given number of milliseconds. */
    void updateItem(byte[] key, byte[] item, long timeLimit);
}
