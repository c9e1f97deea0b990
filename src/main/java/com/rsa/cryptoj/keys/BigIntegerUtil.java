package com.rsa.cryptoj.keys;

import java.math.BigInteger;

/**
 * Big integer helpers for key components.
 */
public final class BigIntegerUtil {

    /**
     * Static helpers only; no instances.
     */
    private BigIntegerUtil() {
    }

    /**
     * The unsigned big-endian bytes of a non-negative value, without the sign byte that
     * BigInteger.toByteArray adds when the top bit is set.
     */
    public static byte[] toByteArray(BigInteger value) {
        return ByteUtil.toBytes(value);
    }

    public static byte[] toByteArray(int value) {
        // The int is taken as signed here, unlike ByteUtil.intToBytes, which masks it to unsigned.
        return toByteArray(BigInteger.valueOf(value));
    }
}
