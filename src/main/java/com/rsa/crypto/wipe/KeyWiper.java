package com.rsa.crypto.wipe;

import com.rsa.crypto.core.KeyException;

/**
 * Clears key bytes in place; may fail with KeyException.
 */
public interface KeyWiper
{
    void wipe(byte[] key) throws KeyException;
}
