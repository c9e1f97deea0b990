/*
 * Shares two 16-byte arrays, keyA and keyB, and a twenty-entry int table.
 */
package com.rsa.securidlib.ctf;

interface CtfConstants {

    public static final byte[] keyB = new byte[16];
    public static final int[] sizes = {1, 1, 1, 32, 32, 16, 16, 16, 1, 1, 1, 1, 1, 1, 8, 8, 8, 2, 96, 32};
    public static final byte[] keyA = new byte[16];
}
