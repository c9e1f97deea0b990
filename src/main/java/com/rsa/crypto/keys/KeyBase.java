/*
 * Base key type whose only state is a package-visible destroyed flag, false at creation.
 */
package com.rsa.crypto.keys;

import com.rsa.crypto.core.CryptoKey;

public class KeyBase implements CryptoKey
{
    boolean destroyed = false;
}
