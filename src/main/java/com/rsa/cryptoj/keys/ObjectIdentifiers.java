package com.rsa.cryptoj.keys;

/**
 * Algorithm facts keyed by the library's algorithm names.
 */
final class ObjectIdentifiers
{
    private ObjectIdentifiers()
    {
    }

    /**
     * The number of digest bytes that digestTo hands on for the algorithm: its full output.
     */
    static int strengthOf(String algorithm, int digestSize)
    {
        return digestSize;
    }

    /**
     * Copies the digest from src at srcOffset to dst at dstOffset, as many bytes as the digest
     * has and dst can take, and returns the count.
     */
    static int digestTo(String algorithm, byte[] src, int srcOffset, int digestSize, byte[] dst, int dstOffset)
    {
        int count = Math.min(digestSize, Math.min(src.length - srcOffset, dst.length - dstOffset));
        System.arraycopy(src, srcOffset, dst, dstOffset, count);
        return count;
    }
}
