package com.rsa.cryptoj.keys;

import com.rsa.crypto.SensitiveData;

/**
 * Marker for objects holding sensitive data that can be cleared via
 * {@link com.rsa.crypto.SensitiveData#clearSensitiveData()}.
 */
public interface SensitiveKey extends SensitiveData
{

}
