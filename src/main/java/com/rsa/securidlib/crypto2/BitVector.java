package com.rsa.securidlib.crypto2;

/**
 * Each bit is stored as one boolean, index 0 first. The default length is 128.
 */
public final class BitVector {
    private int length;

    /**
     *  This is the Vector of bits represented by this BitVector
     */
    public boolean[] bits;
    private boolean dirty = false;

    /** 
     * Creates an empty Bit Vector of 128 bits in length.
     */
    public BitVector() {
        length = 128;
        bits = new boolean[length];
        clearBits();
    }
    /**
     * Creates an empty Bit Vector of the given length.
     * Parameters: length Length of the vector (in bits)
     */
    public BitVector(int length) {
        this.length = length;
        bits = new boolean[this.length];
        clearBits();
    }
    private void clearBits() {
        for (int ii=0; ii<length; ii++) {
            bits[ii] = false;
        }
    }
    /**
     * Store the contents of this BitVector as a byte array.
     * Parameters: val Starting offset in this vector
     *             end Number of bits to store
     */
    public final byte[] toBytes(int val, int end) {
        // Bits fill each byte from the high bit down. For example, end = 12 gives 2 bytes with the
        // last four low bits zero. Bits past the vector end stay zero.
        byte[] result = null;
        int len = end/8;
        int rem = end%8;
        if (rem > 0) {
            len++;
        }
        result = new byte[len];
        int start = val;
        int byt = 0;
        int mask = 0x80;
        while ((end > 0) && (start < length)) {
            if (mask == 0) {
                byt++;
                mask = 0x80;
            }
            if (bits[start++]) {
                // Adding mask 0x80 to a zero byte wraps to -128, which is bit pattern 0x80. Each
                // bit is added only once, so no carries occur.
                result[byt] += mask;
            }
            mask >>= 1;
            end--;
        }
        return result;
    }

    @Override
    public final String toString() {
        String result = new String("");
        result = result + length + ": ";
        for (int ii=0; ii<length; ii++) {
            // A space precedes every group of four bits, including the first.
            if ((ii % 4) == 0) {
                result += " ";
            }
            if (bits[ii]) {
                result += "1";
            } else {
                result += "0";
            }
        }
        return result;
    }
}
