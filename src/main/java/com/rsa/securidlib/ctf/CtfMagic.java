/*
 * Declares a single six-byte constant array shared through this package-private interface.
 */
package com.rsa.securidlib.ctf;

interface CtfMagic {
    public static final byte[] magic = {-40, -11, 50, 83, -126, -119};
}
