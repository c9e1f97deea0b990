package com.rsa.cryptoj.keys;

import java.math.BigInteger;

/**
 * Big integer helpers for key components.
 */
public final class BigIntegerUtil {

    private BigIntegerUtil() {
    }

    /**
     * The unsigned big-endian bytes of a non-negative value, without the sign byte that
     * BigInteger.toByteArray adds when the top bit is set.
     */
    public static byte[] toByteArray(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            byte[] unsigned = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, unsigned, 0, unsigned.length);
            return unsigned;
        }
        return bytes;
    }

    public static byte[] toByteArray(int value) {
        return toByteArray(BigInteger.valueOf(value));
    }
}
