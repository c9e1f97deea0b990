/*
 * Holds the content octets of an ASN.1 BIT STRING in `bytes`: the first byte is the count of
 * unused (padding) bits in the last data byte, and the data bytes follow it. Public constructors
 * take raw bytes plus an unused-bit count, a BigInteger, a BitSet or a boolean array, and each
 * turns its input into that layout before reaching the package-private constructor. Bits are laid
 * out most significant first, so bit index 0 is the top bit of the first data byte.
 * `toBooleanArray`, `toBitSet`, `toBigInteger` and `getBytes` read the layout back, and the DER
 * writers emit it unchanged under the type's implicit tag.
 */
package com.rsa.cryptoj.keys;

import support.text.format.util.MessageUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.BitSet;

/**
 * 
 * BIT STRING value object
 * 
 */
public final class Asn1BitString extends ByteValue {
    public Asn1BitString(DerBitString type, int unusedBits, byte[] bytes) {
        // The type's `isEmpty()` result is passed as the final flag of `encodeWithPadding`, which
        // hands it on to `DerBitString.normalizeBits`.
        this(type, encodeWithPadding(unusedBits, bytes, 0, bytes.length, type.isEmpty()));
    }
    
    public Asn1BitString(DerBitString type, BigInteger value) {
        this(type, fromBigInteger(value));
    }
    
    public Asn1BitString(DerBitString type, BitSet value) {
        this(type, fromBitSet(value));
    }
    
    /**
     * No inner validation!
     *
     */
    Asn1BitString(DerBitString type, byte[] encoded) {
        super(type, encoded);
    }
    
    public Asn1BitString(DerBitString type, boolean[] value) {
        this(type, fromBooleans(value, type.isEmpty()));
    }
    
    public Asn1BitString(boolean der, int unusedBits, byte[] bytes) {
        this(DerBitString.valueOf(der), unusedBits, bytes);
    }
    
    public Asn1BitString(boolean der, BigInteger value) {
        this(DerBitString.valueOf(der), value);
    }
    
    public Asn1BitString(boolean der, BitSet value) {
        this(DerBitString.valueOf(der), value);
    }
    
    public Asn1BitString(boolean der, boolean[] value) {
        this(DerBitString.valueOf(der), value);
    }
    
    /**
     * Checks the count (0..7) and the slice bounds, and rejects padding on an empty slice. It then
     * prepends the count to the slice; for example, unusedBits 3 and bytes {0xA0} give {3, 0xA0}
     * before normalizing.
     */
    private static byte[] encodeWithPadding(int unusedBits, byte[] encoded, int encodedOffset, int encodedLength, boolean der) {
        if (unusedBits < 0 || unusedBits > 7)
            throw new IllegalArgumentException(MessageUtils.concatInt("unusedBits parameter is out of range (0..7): ", unusedBits));
        if (encodedOffset < 0 || encodedOffset > encoded.length)
            throw new IllegalArgumentException(MessageUtils.builder("offset parameter is out of range (0..").append(encoded.length).append("): ").append(encodedOffset).toString());
        if (encodedLength < 0 || encodedLength > encoded.length - encodedOffset)
            throw new IllegalArgumentException(MessageUtils.builder("length parameter is out of range (0..").append(encoded.length - encodedOffset).append("): ").append(encodedLength).toString());
        if (encodedLength == 0 && unusedBits > 0)
            throw new IllegalArgumentException(MessageUtils.concatInt("unusedBits parameter is non zero with length == 0: ", unusedBits));
  
        byte[] result = new byte[encodedLength + 1];
        result[0] = (byte)unusedBits;
        System.arraycopy(encoded, encodedOffset, result, 1, encodedLength);
        return DerBitString.normalizeBits(result, der);
    }
    
    /*
     * Copies the low-order bytes of the two's complement form (dropping any
     * leading sign byte) and stores the number of padding bits in the first byte.
     */
    private static byte[] fromBigInteger(BigInteger value) {
        byte[] result = value.toByteArray();
        int bits = value.bitLength();
        int resultlen = (bits + 7) / 8;
        
        byte[] copy = new byte[resultlen + 1];
        // Starting at `result.length - resultlen` skips the extra leading sign byte. For 255,
        // `toByteArray` gives {0x00, 0xFF} and the bit length is 8, so the copy is {0, 0xFF}. For
        // 5, the bit length is 3, so one byte is copied and the count is 8 - 3 = 5, giving {5,
        // 0x05}.
        ByteUtil.copyInto(result, result.length - resultlen, copy, 1);
        copy[0] = (byte)(resultlen * 8 - bits);
        return copy;
    }
    
    private static byte[] fromBitSet(BitSet value) {
        // `length()` is the highest set bit plus one, so clear bits above it are never encoded. An
        // empty BitSet yields just {0}.
        int numOfBits = value.length();
        int numOfBytes = (numOfBits + 7) / 8;
        /* Add one for the number of padding bits in the most significant byte. */
        byte[] result = new byte[numOfBytes + 1];
        
        /* Put the number of padding bits at the zeroth byte. */
        result[0] = (byte)(8 * numOfBytes - numOfBits);
        
        // Walks the set bits in ascending order and collects them in `k` for data byte `j`. When a
        // bit falls in a later byte, `k` is flushed to `result[j + 1]`. For {0, 9}: bit 0 gives k
        // = 0x80; bit 9 flushes 0x80 to result[1] and sets k = 0x40, which the final flush writes
        // to result[2], giving {6, 0x80, 0x40}.
        int i = value.nextSetBit(0);
        int j = 0;
        int k = 0;
        while (i >= 0) {
            if ((i >>> 3) != j) {
                result[++j] = (byte)k;
                k = 0;
                j = i >>> 3;
            }
            /* Number of padding bits defined. Calculate where to set the bit. */
            k = k | (1 << ((i ^ 7) & 7));
            i++;
            i = value.nextSetBit(i);
        }
        if (k != 0) {
            result[j + 1] = (byte)k;
        }
        
        return result;
    }
    
    private static byte[] fromBooleans(boolean[] value, boolean der) {
        int bits = value.length;
        // With the flag set, trailing false entries are dropped, so the encoding ends on a set
        // bit; an all-false array gives {0}.
        if (der) {
            while (bits > 0) {
                if (value[bits - 1])
                    break;
                bits--;
            }
        }
        
        int resultlen = (bits + 7) / 8;
        byte[] result = new byte[resultlen + 1];
        int padding = 8 * resultlen - bits;
        result[0] = (byte)padding;
        
        int b = 0;
        // A byte is stored each time the shift reaches 0, after every eighth bit. Any partial last
        // byte is written after the loop. For {true, false, true}, b = 0x80 | 0x20 = 0xA0, padding
        // is 5, and the result is {5, 0xA0}.
        for (int i = 0; i < bits; i++) {
            int shift = (i ^ 7) & 7;
            int nthBit = 1 << shift;
            if (value[i])
                b |= nthBit;
            
            if (shift == 0) {
                result[(i >>> 3) + 1] = (byte)b;
                b = 0;
            }
        }
        
        if (padding > 0) {
            result[resultlen] = (byte)b;
        }
        return result;
    }
    
    @Override
    Asn1Value sameDefinition(AsnType type) {
        // Reuses the current content bytes under another BIT STRING type through the constructor
        // that does no checking.
        return new Asn1BitString((DerBitString)type, bytes);
    }
    
    @Override
    void encodeContent(CryptoSink sink) {
        writeDerContent(sink);
    }
    
    @Override
    void writeIndefiniteContent(CryptoSink sink) {
        // Indefinite-length output is not supported for this value; only the DER content form is
        // written.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Asn1BitString))
            return false;
        if (o == this)
            return true;
        
        Asn1BitString copy = (Asn1BitString)o;
        // Equality compares only the content bytes, padding-count byte included, and not the type.
        return Arrays.equals(bytes, copy.bytes);
    }
    
    @Override
    void writeDerContent(CryptoSink sink) {
        sink.putBytes(type.getImplicitTag(), bytes, 0, bytes.length);
    }
    
    public byte[] getBytes() {
        // Returns the data bytes without the leading padding-count byte.
        return ByteUtil.subArray(bytes, 1, bytes.length-1);
    }
    
    public int getPadBits() {
        return bytes[0];
    }
    
    public boolean[] toBooleanArray() {
        int i = 1;
        // `len` is the number of meaningful bits: all data bits minus the padding count.
        int len = (bytes.length - 1) * 8 - bytes[0];
        int bitIdx = 0;
        
        boolean[] result = new boolean[len];
        while(i < bytes.length){
            int val = 0xFF & bytes[i++];
            // `idx` starts at the last bit position of the current byte. For the final byte, the
            // padding bits are shifted off and `idx` moves back by the same amount. Bits are then
            // filled from the lowest up, and the loop stops once `val` is zero, so the remaining
            // higher positions stay false. With {5, 0xA0}, len is 3 and val becomes 0b101, so the
            // result is {true, false, true}.
            int idx = bitIdx+7;
            
            if(idx >= len){
                idx -= bytes[0];
                val = val >>> bytes[0];
            }
            
            while(val != 0){
                result[idx--] = (val & 1) != 0;
                val = val >>> 1;
            }
            
            bitIdx += 8;
        }
        
        return result;
    }
    
    public BitSet toBitSet() {
        int i = 1;
        // Uses the same walk as `toBooleanArray`, but only sets the BitSet bits that are 1.
        int len = (bytes.length - 1) * 8 - bytes[0];
        int bitIdx = 0;
        
        BitSet bs = new BitSet(len);
        while(i < bytes.length){
            int val = 0xFF & bytes[i++];
            int idx = bitIdx+7;
            
            if(idx >= len){
                idx -= bytes[0];
                val = val >>> bytes[0];
            }
            
            while(val != 0){
                if((val & 1) != 0)
                    bs.set(idx);
                idx--;
                val = val >>> 1;
            }
            
            bitIdx += 8;
        }
        return bs;
    }
    
    public BigInteger toBigInteger() {
        byte[] copy;
        
        byte[] bytes = this.bytes;
        /* A leading zero byte is added when there are no content bytes or the top bit of the first content byte is set. */
        int signIndicator = bytes.length == 1 ? 1 : ((bytes[1] & 0x80) == 0 ? 0 : 1);
        
        copy = new byte[bytes.length - 1 + signIndicator];
        ByteUtil.copyInto(bytes, 1, copy, signIndicator);
        
        return new BigInteger(copy);
        
    }
    
    @Override
    public String toString() {
        BitSet bits = toBitSet();

        // More than ten set bits are shown as the data bytes; fewer are shown in BitSet's own list
        // of set indices.
        if (bits.cardinality() > 10)
            return ByteUtil.toDisplayString(getBytes());

        return bits.toString();
    }
}
