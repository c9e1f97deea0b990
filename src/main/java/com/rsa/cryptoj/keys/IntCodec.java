package com.rsa.cryptoj.keys;

/**
 * Reads an integer stored as big-endian bytes.
 */
public final class IntCodec {

    private IntCodec() {
    }

    /**
     * The value of big-endian bytes, such as the DSA counter of extended parameter data.
     */
    public static int decodeInt(byte[] bytes) {
        int value = 0;
        for (int i = 0; i < bytes.length; i++) {
            value = (value << 8) | (bytes[i] & 0xff);
        }
        return value;
    }
}
