package com.rsa.crypto.math;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * An unsigned big number held as big-endian 32-bit words (mag, no leading zero words), with the
 * word-array operations a modular exponentiation needs. The arithmetic itself is BigInteger's.
 */
public final class BigNumber
{
    /** Big-endian 32-bit words of the magnitude, without leading zero words. */
    public int[] mag;

    /** The Montgomery constant -mag^-1 mod 2^32, or -1 while not yet computed. */
    public long montConst = -1;

    /**
     * The sign is kept apart from mag, which holds only the magnitude.
     */
    private final int signum;

    public BigNumber(int signum, byte[] magnitude)
    {
        this(new BigInteger(signum, magnitude));
    }

    public BigNumber(int signum, int[] magnitude)
    {
        // A zero signum gives zero whatever the words hold.
        this(signum == 0 ? BigInteger.ZERO : toBig(magnitude).multiply(BigInteger.valueOf(signum)));
    }

    private BigNumber(BigInteger value)
    {
        this.signum = value.signum();
        BigInteger abs = value.abs();
        // Words needed for the bit length: 2^32 has 33 bits and takes two words, while zero takes
        // none.
        this.mag = new int[(abs.bitLength() + 31) / 32];
        put(abs, this.mag);
    }

    private BigInteger value()
    {
        return signum < 0 ? toBig(mag).negate() : toBig(mag);
    }

    private static BigInteger toBig(int[] words)
    {
        byte[] bytes = new byte[words.length * 4];
        for (int i = 0; i < words.length; i++)
        {
            bytes[4 * i] = (byte) (words[i] >>> 24);
            bytes[4 * i + 1] = (byte) (words[i] >>> 16);
            bytes[4 * i + 2] = (byte) (words[i] >>> 8);
            bytes[4 * i + 3] = (byte) words[i];
        }
        // Signum 1 reads the bytes as unsigned, so 0x80000000 stays positive; an empty word array
        // gives zero.
        return new BigInteger(1, bytes);
    }

    /** Writes the non-negative value into dst, right-aligned, with leading zero words. */
    private static void put(BigInteger value, int[] dst)
    {
        Arrays.fill(dst, 0);
        // Stops once the value is used up; words that do not fit are dropped, keeping the low 32 *
        // dst.length bits.
        for (int i = dst.length - 1, shift = 0; i >= 0 && shift < value.bitLength(); i--, shift += 32)
        {
            dst[i] = value.shiftRight(shift).intValue();
        }
    }

    public int bitLength()
    {
        return value().bitLength();
    }

    public BigNumber shiftLeft(int bits)
    {
        return new BigNumber(value().shiftLeft(bits));
    }

    public BigNumber mod(BigNumber m)
    {
        // mod is never negative and needs m > 0; remainder takes this value's sign: -7 mod 3 is 2,
        // -7 remainder 3 is -1.
        return new BigNumber(value().mod(m.value()));
    }

    public BigNumber remainder(BigNumber m)
    {
        return new BigNumber(value().remainder(m.value()));
    }

    public byte[] toByteArray()
    {
        // Two's complement, so 128 gives the bytes 00 80.
        return value().toByteArray();
    }

    /** Replaces x by x mod m, right-aligned in x. */
    public void reduce(int[] x, int[] m)
    {
        // x keeps its length; an m of zero throws ArithmeticException.
        put(toBig(x).mod(toBig(m)), x);
    }

    /** Montgomery product: a becomes a * b / 2^(32 * n.length) mod n. t is working space. */
    public static void montMultiply(int[] t, int[] a, int[] b, int[] n, long montConst)
    {
        BigInteger modulus = toBig(n);
        // R is 2^(32 * n.length); its inverse exists only for odd n, and modInverse throws
        // otherwise. Example: n {7}, a {2}, b {3}: 2^32 mod 7 is 4, its inverse is 2, so a becomes
        // 6 * 2 mod 7 = {5}.
        BigInteger rInverse = BigInteger.ONE.shiftLeft(32 * n.length).modInverse(modulus);
        put(toBig(a).multiply(toBig(b)).multiply(rInverse).mod(modulus), a);
    }

    /** out becomes a * a, right-aligned in out. */
    public static void square(int[] out, int[] a)
    {
        BigInteger v = toBig(a);
        // out needs twice a's words to hold the full square; a shorter out keeps only the low
        // words.
        put(v.multiply(v), out);
    }

    /** out becomes a * b, right-aligned in out. */
    public static void multiply(int[] out, int[] a, int[] b)
    {
        put(toBig(a).multiply(toBig(b)), out);
    }

    public static void clear(int[] words)
    {
        Arrays.fill(words, 0);
    }

    /**
     * Extended Euclid of a and 2^32: returns gcd(a, 2^32) and sets fp[0], fp[1] so that
     * a * fp[0] + 2^32 * fp[1] equals it.
     */
    public static long extendedGcd(long a, long[] fp)
    {
        // Example: a = 3 returns 1 with fp[0] = -1431655765 and fp[1] = 1, since 3 * -1431655765 +
        // 2^32 = 1. For odd a, fp[0] is a's inverse mod 2^32; even a gives a gcd above 1.
        long oldR = a, r = 0x100000000L;
        long oldS = 1, s = 0;
        long oldT = 0, t = 1;
        while (r != 0)
        {
            long q = oldR / r;
            long tmp = oldR - q * r;
            oldR = r;
            r = tmp;
            tmp = oldS - q * s;
            oldS = s;
            s = tmp;
            tmp = oldT - q * t;
            oldT = t;
            t = tmp;
        }
        fp[0] = oldS;
        fp[1] = oldT;
        return oldR;
    }
}
