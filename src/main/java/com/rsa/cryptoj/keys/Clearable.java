package com.rsa.cryptoj.keys;

/**
 * A key wrapper whose sensitive data can be wiped.
 */
public interface Clearable {

    /**
     * Wipes the sensitive data; whatever may be called afterwards depends on the implementation.
     */
    void clear();
}
