package com.rsa.cryptoj.keys;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Byte array, number and copy helpers shared by the library, and the loader of the ASN.1 type
 * definitions resource.
 */
public final class ByteUtil
{
    /**
     * Falls back to "\n" when the property is not set.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

    public static final String NEWLINE = "\n";

    /**
     * The ASN.1 type definitions that TypeRegistry loads when no other resource is set.
     */
    static final String DEFINITIONS_RESOURCE = "/com/rsa/cryptoj/keys/asn1-types.txt";

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private ByteUtil()
    {
    }

    // ---- copies ----

    public static byte[] copy(byte[] bytes)
    {
        // Null stays null; otherwise a new array, so changes to one do not reach the other.
        return bytes == null ? null : (byte[]) bytes.clone();
    }

    public static byte[] copyBytes(byte[] bytes)
    {
        return copy(bytes);
    }

    public static byte[] copyOf(byte[] bytes)
    {
        return copy(bytes);
    }

    public static byte[] toBytes(byte[] bytes)
    {
        return copy(bytes);
    }

    public static byte[] encode(byte[] bytes)
    {
        return copy(bytes);
    }

    public static String[] copyStrings(String[] strings)
    {
        return strings == null ? null : (String[]) strings.clone();
    }

    public static List copyList(List list)
    {
        // A new list holding the same elements; the elements are not copied.
        return list == null ? null : new ArrayList(list);
    }

    /**
     * A copy of the object made by its public clone() method; null stays null. An object that
     * cannot be copied raises IllegalStateException.
     */
    public static Object copy(Object object)
    {
        if (object == null)
            return null;
        // Arrays are cloned directly because reflection does not find clone() on array classes. An
        // Object[] copy shares its elements.
        if (object instanceof byte[])
            return ((byte[]) object).clone();
        if (object instanceof char[])
            return ((char[]) object).clone();
        if (object instanceof Object[])
            return ((Object[]) object).clone();
        try
        {
            // getMethod finds only public methods, so a class that keeps Object's protected
            // clone() fails here.
            Method clone = object.getClass().getMethod("clone");
            // The class may be non-public though its clone() is public.
            clone.setAccessible(true);
            return clone.invoke(object);
        }
        catch (java.lang.reflect.InvocationTargetException e)
        {
            // The exception thrown by clone() itself is kept as the cause.
            throw new IllegalStateException("Cannot copy " + object.getClass().getName(), e.getCause());
        }
        catch (ReflectiveOperationException e)
        {
            // Other reflection failures get a CloneNotSupportedException as the cause.
            throw new IllegalStateException("Cannot copy " + object.getClass().getName(), new CloneNotSupportedException());
        }
    }

    public static Object copyOf(Object object)
    {
        return copy(object);
    }

    public static Object duplicate(Object object)
    {
        return copy(object);
    }

    public static Object cloneObject(Object object)
    {
        return copy(object);
    }

    /**
     * The length bytes of the array from offset on, as a new array.
     */
    public static byte[] copy(byte[] bytes, int offset, int length)
    {
        // Throws when offset + length runs past the array; a length of 0 gives an empty array.
        byte[] result = new byte[length];
        System.arraycopy(bytes, offset, result, 0, length);
        return result;
    }

    public static byte[] copyRange(byte[] bytes, int offset, int length)
    {
        return copy(bytes, offset, length);
    }

    public static byte[] extract(byte[] bytes, int offset, int length)
    {
        return copy(bytes, offset, length);
    }

    public static byte[] slice(byte[] bytes, int offset, int length)
    {
        return copy(bytes, offset, length);
    }

    public static byte[] subArray(byte[] bytes, int offset, int length)
    {
        return copy(bytes, offset, length);
    }

    /**
     * The bytes from index from up to but not including index to.
     */
    public static byte[] copyOfRange(byte[] bytes, int from, int to)
    {
        return Arrays.copyOfRange(bytes, from, to);
    }

    /**
     * The first length bytes of the array; the array itself when it has exactly that length.
     */
    public static byte[] truncate(int length, byte[] bytes)
    {
        // Returns the same array when the length matches, so callers must not take the result as a
        // copy. A length above bytes.length throws.
        return length == bytes.length ? bytes : copy(bytes, 0, length);
    }

    public static byte[] trim(int length, byte[] bytes)
    {
        return truncate(length, bytes);
    }

    /**
     * Copies the bytes of src from srcOffset to its end into dst at dstOffset.
     */
    public static void copyInto(byte[] src, int srcOffset, byte[] dst, int dstOffset)
    {
        // Copies src.length - srcOffset bytes; dst needs that much room from dstOffset.
        System.arraycopy(src, srcOffset, dst, dstOffset, src.length - srcOffset);
    }

    public static byte[] concat(byte[] first, byte[] second)
    {
        // A null side gives a copy of the other; both null gives null.
        if (first == null) return copy(second);
        if (second == null) return copy(first);
        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public static byte[][] concat(byte[][] first, byte[][] second)
    {
        // The inner arrays are shared, not copied.
        byte[][] result = new byte[first.length + second.length][];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * The arrays of head followed by those of tail.
     */
    public static byte[][] prepend(byte[][] head, byte[][] tail)
    {
        return concat(head, tail);
    }

    /**
     * The remaining bytes of the buffer, as a new array; the buffer's position is not moved.
     */
    public static byte[] toBytes(ByteBuffer buffer)
    {
        // The duplicate shares the content but has its own position, so the caller's buffer is not
        // moved.
        ByteBuffer view = buffer.duplicate();
        byte[] result = new byte[view.remaining()];
        view.get(result);
        return result;
    }

    public static long[] toLongArray(int[] values)
    {
        long[] result = new long[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = values[i];
        return result;
    }

    public static void zeroize(byte[] bytes)
    {
        if (bytes != null)
            Arrays.fill(bytes, (byte) 0);
    }

    // ---- comparisons ----

    public static int hash(byte[] bytes)
    {
        return Arrays.hashCode(bytes);
    }

    public static boolean areEqual(byte[] a, byte[] b)
    {
        return Arrays.equals(a, b);
    }

    public static boolean regionEquals(byte[] a, int aOffset, int aLength, byte[] b, int bOffset, int bLength)
    {
        // Different lengths are unequal without comparing bytes; two zero lengths are equal.
        if (aLength != bLength)
            return false;
        for (int i = 0; i < aLength; i++)
            if (a[aOffset + i] != b[bOffset + i])
                return false;
        return true;
    }

    // ---- text ----

    public static String toHex(byte[] bytes, int offset, int length)
    {
        StringBuilder text = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++)
            text.append(HEX[(bytes[i] >> 4) & 0xf]).append(HEX[bytes[i] & 0xf]);
        return text.toString();
    }

    public static String toHex(byte[] bytes)
    {
        // A null array gives the text "null".
        return bytes == null ? "null" : toHex(bytes, 0, bytes.length);
    }

    public static String toHexString(byte[] bytes)
    {
        return toHex(bytes);
    }

    public static String rangeToHexString(byte[] bytes, int offset, int length)
    {
        return toHex(bytes, offset, length);
    }

    /**
     * Hex bytes separated by spaces, for display.
     */
    public static String toDisplayString(byte[] bytes)
    {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < bytes.length; i++)
        {
            if (i > 0) text.append(' ');
            // {0x01, 0xAB} gives "01 AB"; an empty array gives "".
            text.append(toHex(bytes, i, 1));
        }
        return text.toString();
    }

    /**
     * The password text with surrounding white space removed; null stays null.
     */
    public static char[] normalize(char[] password)
    {
        if (password == null)
            return null;
        int start = 0;
        int end = password.length;
        while (start < end && Character.isWhitespace(password[start])) start++;
        while (end > start && Character.isWhitespace(password[end - 1])) end--;
        // Always a new array, so the caller's array is left as it was. An all-white-space password
        // gives an empty array.
        return Arrays.copyOfRange(password, start, end);
    }

    /**
     * Each byte as the char of the same value.
     */
    /** The inverse of toChars: the low byte of each char. */
    public static byte[] toBytes(char[] chars)
    {
        byte[] result = new byte[chars.length];
        for (int i = 0; i < chars.length; i++)
            result[i] = (byte) chars[i];
        return result;
    }

    public static char[] toChars(byte[] bytes)
    {
        char[] result = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            result[i] = (char) (bytes[i] & 0xff);
        return result;
    }

    // ---- numbers ----

    public static int bitLength(int value)
    {
        // 300 gives 9 and 0 gives 0; a negative value gives 32.
        return 32 - Integer.numberOfLeadingZeros(value);
    }

    /**
     * Index of the highest set bit, for example 8 for 300.
     */
    public static int highestBitIndex(long value)
    {
        // 0 gives -1.
        return 63 - Long.numberOfLeadingZeros(value);
    }

    /**
     * The magnitude of the number as big-endian bytes without a sign byte.
     */
    public static byte[] toBytes(BigInteger value)
    {
        byte[] bytes = value.toByteArray();
        // Drops the sign byte added to positive values whose top bit is set: 128 gives {00 80} and
        // then {80}. Zero stays {00}.
        if (bytes.length > 1 && bytes[0] == 0)
            return copy(bytes, 1, bytes.length - 1);
        return bytes;
    }

    public static byte[] toByteArray(BigInteger value)
    {
        return toBytes(value);
    }

    public static byte[] toUnsignedBytes(BigInteger value)
    {
        return toBytes(value);
    }

    public static byte[] encodeUnsigned(BigInteger value)
    {
        return toBytes(value);
    }

    /**
     * The value as the shortest big-endian unsigned bytes (at least one).
     */
    public static byte[] intToBytes(int value)
    {
        // The mask makes -1 give FF FF FF FF, not the single byte FF; 0 gives {00}.
        return toBytes(BigInteger.valueOf(value & 0xffffffffL));
    }

    public static byte[] encodeVersion(int version)
    {
        return intToBytes(version);
    }

    public static int bytesToInt(byte[] bytes)
    {
        return readInt(bytes, 0, bytes.length);
    }

    /**
     * Big-endian value of length bytes from offset.
     */
    public static int readInt(byte[] bytes, int offset, int length)
    {
        // With more than 4 bytes only the low 4 remain after the cast.
        return (int) readLong(bytes, offset, length);
    }

    public static long readLong(byte[] bytes, int offset, int length)
    {
        long result = 0;
        for (int i = 0; i < length; i++)
            result = (result << 8) | (bytes[offset + i] & 0xff);
        return result;
    }

    public static void writeInt(int value, byte[] bytes, int offset)
    {
        for (int i = 0; i < 4; i++)
            bytes[offset + i] = (byte) (value >>> (24 - 8 * i));
    }

    public static void writeLong(long value, byte[] bytes, int offset)
    {
        for (int i = 0; i < 8; i++)
            bytes[offset + i] = (byte) (value >>> (56 - 8 * i));
    }

    // ---- elliptic curve forms ----

    /**
     * The coordinates X and Y of an uncompressed point 04 || X || Y.
     */
    public static byte[][] decodePoint(byte[] bytes, int offset, int length)
    {
        // Only the 04 prefix followed by an even length is accepted, so compressed forms fail. A
        // length of 65 gives X and Y of 32 bytes each.
        if (length < 1 || bytes[offset] != 4 || (length - 1) % 2 != 0)
            throw new IllegalArgumentException("Only uncompressed points are supported.");
        int size = (length - 1) / 2;
        return new byte[][] {copy(bytes, offset + 1, size), copy(bytes, offset + 1 + size, size)};
    }

    /**
     * The middle terms of a binary field's reduction polynomial, highest first.
     */
    public static int[] toReductionPolynomial(int[] midTerms)
    {
        int[] result = (int[]) midTerms.clone();
        // Sorting and then reversing gives the highest first: {1, 10, 3} becomes {10, 3, 1}. The
        // input array is not changed.
        Arrays.sort(result);
        for (int i = 0; i < result.length / 2; i++)
        {
            int t = result[i];
            result[i] = result[result.length - 1 - i];
            result[result.length - 1 - i] = t;
        }
        return result;
    }

    // ---- runtime ----

    public static boolean isIbmJvm()
    {
        // A missing vendor property counts as not IBM.
        return System.getProperty("java.vendor", "").indexOf("IBM") >= 0;
    }

    /** Every JVM but IBM's has the sun.security.internal.spec classes, as TlsKeyMaterialGenerator builds its result. */
    public static boolean isSunJvm()
    {
        return !isIbmJvm();
    }

    public static boolean isSunJce()
    {
        return java.security.Security.getProvider("SunJCE") != null;
    }

    public static boolean hasJarVerifier()
    {
        try
        {
            // Finding the class is the whole test; its absence gives false instead of an
            // exception.
            Class.forName("javax.crypto.JarVerifier");
            return true;
        }
        catch (ClassNotFoundException e)
        {
            return false;
        }
    }

    // ---- resources ----

    /**
     * Reads the type definitions text from the named resource of the class, or from the standard
     * definitions when no name is given.
     */
    static StringBuffer loadDefinitions(String resourceName, Class resourceClass)
    {
        String name = resourceName != null ? resourceName : DEFINITIONS_RESOURCE;
        Class loader = resourceClass != null ? resourceClass : ByteUtil.class;
        // A name without a leading slash resolves against the package of that class.
        InputStream in = loader.getResourceAsStream(name);
        if (in == null)
            throw new Asn1Exception("Type definitions not found: " + name);
        StringBuffer text = new StringBuffer();
        try
        {
            // Read as UTF-8 whatever the platform default is.
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            try
            {
                char[] chunk = new char[4096];
                int n;
                while ((n = reader.read(chunk)) != -1)
                    text.append(chunk, 0, n);
            }
            finally
            {
                // Closing the reader also closes the resource stream.
                reader.close();
            }
        }
        catch (IOException e)
        {
            // Read failures are reported as Asn1Exception with the IOException as cause.
            throw new Asn1Exception("Cannot read type definitions: " + name, e);
        }
        return text;
    }
}
