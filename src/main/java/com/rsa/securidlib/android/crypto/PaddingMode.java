package com.rsa.securidlib.android.crypto;

/**
 * Padding schemes; each name is the padding token of a JCE transformation.
 */
public enum PaddingMode
{
    /**
     * The name is pasted into a transformation string; renaming it changes the padding asked for.
     */
    PKCS5Padding
}
