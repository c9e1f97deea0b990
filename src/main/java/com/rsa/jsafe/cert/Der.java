package com.rsa.jsafe.cert;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Minimal DER writer and reader shared by the certificate and CRL value classes, which keep
 * their contents as DER encodings.
 */
public final class Der {

    private Der() {
    }

    /** Encodes a tag, the definite length of the parts and the parts themselves. */
    public static byte[] tlv(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            // Null parts are skipped; this is how optional fields are left out.
            if (part != null) {
                content.write(part, 0, part.length);
            }
        }
        int len = content.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the low 8 bits of tag are written, so a tag must fit in one byte.
        out.write(tag);
        // Lengths below 128 use the short form: one length byte. Larger lengths use 0x80 | count,
        // then the length big-endian, e.g. 300 gives 82 01 2C.
        if (len < 0x80) {
            out.write(len);
        } else {
            byte[] l = BigInteger.valueOf(len).toByteArray();
            // toByteArray prepends 00 when the top bit is set (200 gives 00 C8). That sign byte is
            // not part of the length.
            int start = (l[0] == 0) ? 1 : 0;
            out.write(0x80 | (l.length - start));
            out.write(l, start, l.length - start);
        }
        byte[] c = content.toByteArray();
        out.write(c, 0, c.length);
        return out.toByteArray();
    }

    /** Encodes a dotted object identifier as an OBJECT IDENTIFIER. */
    public static byte[] oid(String dotted) {
        String[] arcs = dotted.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first two arcs share one subidentifier, 40 * first + second; "2.5.29" gives 55 1D. A
        // string with fewer than two arcs throws.
        BigInteger first = new BigInteger(arcs[0]).multiply(BigInteger.valueOf(40)).add(new BigInteger(arcs[1]));
        base128(out, first);
        for (int i = 2; i < arcs.length; i++) {
            base128(out, new BigInteger(arcs[i]));
        }
        return tlv(0x06, out.toByteArray());
    }

    private static void base128(ByteArrayOutputStream out, BigInteger v) {
        // Seven bits per byte, with the high bit set on all but the last byte. Zero still takes
        // one byte. For example, 113549 gives 86 F7 0D.
        int n = Math.max(1, (v.bitLength() + 6) / 7);
        for (int i = n - 1; i >= 0; i--) {
            int b = v.shiftRight(7 * i).intValue() & 0x7f;
            out.write(i > 0 ? (b | 0x80) : b);
        }
    }

    /** Encodes flags as the content of a BIT STRING, trailing false flags left out. */
    public static byte[] bits(boolean[] flags) {
        // Trailing false flags are dropped. {true, false, true, false} gives 05 A0, and all-false
        // or empty input gives just 00.
        int last = flags.length;
        while (last > 0 && !flags[last - 1]) {
            last--;
        }
        byte[] out = new byte[1 + (last + 7) / 8];
        // The first byte counts the unused bits in the last byte. The outer % 8 makes a multiple
        // of 8 give 0, not 8.
        out[0] = (byte) ((8 - last % 8) % 8);
        for (int i = 0; i < last; i++) {
            if (flags[i]) {
                // Flag 0 is the most significant bit of the first data byte.
                out[1 + i / 8] |= (byte) (0x80 >> (i % 8));
            }
        }
        return out;
    }

    /** Splits DER bytes into their top-level elements, each one complete with tag and length. */
    public static List<byte[]> elements(byte[] der, int off, int end) {
        List<byte[]> list = new ArrayList<byte[]>();
        while (off < end) {
            // Only one-byte tags and definite lengths are read. Each element's header gives where
            // the next one starts.
            int next = off + headerLength(der, off) + contentLength(der, off);
            byte[] e = new byte[next - off];
            System.arraycopy(der, off, e, 0, e.length);
            list.add(e);
            off = next;
        }
        return list;
    }

    /** Returns the elements inside a constructed element. */
    public static List<byte[]> children(byte[] element) {
        // Skips the element's own header and splits its content.
        return elements(element, headerLength(element, 0), element.length);
    }

    /** Returns the content octets of one element. */
    public static byte[] content(byte[] element) {
        int h = headerLength(element, 0);
        byte[] c = new byte[contentLength(element, 0)];
        System.arraycopy(element, h, c, 0, c.length);
        return c;
    }

    private static int headerLength(byte[] der, int off) {
        // The tag is taken as one byte, so the length starts at off + 1.
        int b = der[off + 1] & 0xff;
        // In the long form the header is 2 plus the count of length bytes held in the low seven
        // bits.
        return (b < 0x80) ? 2 : 2 + (b & 0x7f);
    }

    private static int contentLength(byte[] der, int off) {
        int b = der[off + 1] & 0xff;
        if (b < 0x80) {
            return b;
        }
        int len = 0;
        for (int i = 0; i < (b & 0x7f); i++) {
            // Length bytes are read big-endian into an int, so a length must fit in 31 bits.
            len = (len << 8) | (der[off + 2 + i] & 0xff);
        }
        return len;
    }
}
