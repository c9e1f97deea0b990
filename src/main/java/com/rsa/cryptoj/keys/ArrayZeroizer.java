/*
 * Overwrites primitive arrays with zeros by repeatedly copying from fixed all-zero source arrays
 * with System.arraycopy, in chunks no longer than the source array. The byte range method does the
 * chunking for byte arrays; the other element types repeat the same loop inline, and the
 * array-of-arrays form clears each row through the byte method. A null array is ignored
 * everywhere.
 */
package com.rsa.cryptoj.keys;

public final class ArrayZeroizer
{
    /**
     * Copy sources only; no method writes to them, so they stay zero and bound each chunk: 1024
     * bytes or chars, 512 shorts, 256 ints, 128 longs.
     */
    private static final byte zeroBytes[] = new byte[1024];
    private static final short zeroShorts[] = new short[512];
    private static final int zeroInts[] = new int[256];
    private static final long zeroLongs[] = new long[128];
    private static final char zeroChars[] = new char[1024];

    private ArrayZeroizer()
    {
    }

    public static void zeroize(byte blockBuffer[])
    {
        if(blockBuffer == null)
            return;
        zeroizeRange(blockBuffer, 0, blockBuffer.length);
    }

    public static void zeroizeRange(byte blockBuffer[], int from, int to)
    {
        if(blockBuffer == null)
            return;
        // Clears from inclusive to to exclusive; when to is not greater than from nothing is
        // written, and a range past the array end makes arraycopy throw. A 2500-byte range
        // starting at 0 is copied as 1024, 1024 and 452.
        for(int remaining = to - from; remaining > 0; remaining = to - from)
        {
            int length = remaining <= zeroBytes.length ? remaining : zeroBytes.length;
            System.arraycopy(zeroBytes, 0, blockBuffer, from, length);
            from += length;
        }

    }

    public static void zeroize(char blockBuffer[])
    {
        if(blockBuffer == null)
            return;
        int totalDone = 0;
        for(int remaining = blockBuffer.length - totalDone; remaining > 0; remaining = blockBuffer.length - totalDone)
        {
            int length = remaining <= zeroChars.length ? remaining : zeroChars.length;
            System.arraycopy(zeroChars, 0, blockBuffer, totalDone, length);
            totalDone += length;
        }

    }

    public static void zeroize(int blockBuffer[])
    {
        if(blockBuffer == null)
            return;
        int totalDone = 0;
        for(int remaining = blockBuffer.length - totalDone; remaining > 0; remaining = blockBuffer.length - totalDone)
        {
            int length = remaining <= zeroInts.length ? remaining : zeroInts.length;
            System.arraycopy(zeroInts, 0, blockBuffer, totalDone, length);
            totalDone += length;
        }

    }

    public static void zeroize(long blockBuffer[])
    {
        if(blockBuffer == null)
            return;
        int totalDone = 0;
        for(int remaining = blockBuffer.length - totalDone; remaining > 0; remaining = blockBuffer.length - totalDone)
        {
            int length = remaining <= zeroLongs.length ? remaining : zeroLongs.length;
            System.arraycopy(zeroLongs, 0, blockBuffer, totalDone, length);
            totalDone += length;
        }

    }

    public static void zeroize(short blockBuffer[])
    {
        if(blockBuffer == null)
            return;
        int totalDone = 0;
        for(int remaining = blockBuffer.length - totalDone; remaining > 0; remaining = blockBuffer.length - totalDone)
        {
            int length = remaining <= zeroShorts.length ? remaining : zeroShorts.length;
            System.arraycopy(zeroShorts, 0, blockBuffer, totalDone, length);
            totalDone += length;
        }

    }

    public static void zeroize(byte blockBuffer[][])
    {
        if(blockBuffer == null)
            return;
        // Each row is cleared in full whatever its length, and null rows are passed on and ignored
        // by the byte method.
        for(int i = 0; i < blockBuffer.length; i++)
            zeroize(blockBuffer[i]);

    }

}
