package com.rsa.cryptoj.keys;

import java.io.ByteArrayOutputStream;

/**
 * Collects the content of a primitive value read in one or more segments. For a BIT STRING the
 * unused-bits count of the last segment is kept apart and put in front of the joined bits.
 */
final class PrimitiveOutput extends ByteArrayOutputStream
{
    private final boolean bitString;
    private int unusedBits;

    PrimitiveOutput(boolean bitString)
    {
        this.bitString = bitString;
    }

    PrimitiveOutput(boolean bitString, int size)
    {
        // A negative size hint falls back to a 32-byte initial buffer.
        super(size < 0 ? 32 : size);
        this.bitString = bitString;
    }

    void setUnusedBits(int unusedBits)
    {
        this.unusedBits = unusedBits;
    }

    @Override
    public synchronized byte[] toByteArray()
    {
        if (!bitString)
            return super.toByteArray();
        // Example: three content bytes with 4 unused bits give [4, b0, b1, b2]. Only the last
        // setUnusedBits value is kept.
        byte[] result = new byte[count + 1];
        result[0] = (byte) unusedBits;
        System.arraycopy(buf, 0, result, 1, count);
        return result;
    }
}
