package com.rsa.securidlib.android.crypto;

/**
 * AES cipher modes; each name is the mode token of a JCE transformation.
 */
public enum AesMode
{
    /**
     * Each name is pasted into a transformation string, so renaming a constant changes the cipher
     * asked for.
     */
    CBC,
    CTR
}
