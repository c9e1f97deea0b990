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
        // Length limits and overflow follow ByteUtil.bytesToInt.
        return ByteUtil.bytesToInt(bytes);
    }
}
