/*
 * Single-method callback that wipes a key's byte array and may fail with KeyException.
 */
package com.rsa.crypto.wipe;

import com.rsa.keys.errors.KeyException;

public interface KeyWiper
{
    void wipe(byte[] key) throws KeyException;
}
