/*
 * Stand-in support: the BER/DER reading and writing that the stand-in OCSP responder
 * (OcspResponder) and LDAP directory (LdapDirectory) need to speak their protocols on this
 * machine. Not part of the product.
 */
package standin.pki;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** One BER element (tag, content) with DER writing helpers. */
final class Ber {
    final int tag;
    final byte[] content;
    /** The whole encoding, tag and length included. */
    final byte[] encoded;

    private Ber(int tag, byte[] content, byte[] encoded) {
        this.tag = tag;
        this.content = content;
        this.encoded = encoded;
    }

    /** Reads one element with a definite length; null at end of stream. */
    static Ber read(InputStream in) throws IOException {
        // Only the single-byte tag form is read, so a tag of 31 or more, which BER spreads over
        // further bytes, is not decoded as one tag.
        int tag = in.read();
        if (tag < 0) {
            return null;
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.write(tag);
        int first = readByte(in);
        header.write(first);
        int length = first;
        // A first length byte of 0x80, BER's indefinite form, gives empty content here, whereas
        // BER reads on up to the end-of-contents octets.
        if (first > 0x7f) {
            length = 0;
            for (int i = 0; i < (first & 0x7f); i++) {
                int b = readByte(in);
                header.write(b);
                length = (length << 8) | b;
            }
        }
        byte[] content = new byte[length];
        for (int off = 0; off < length; ) {
            int n = in.read(content, off, length - off);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
        }
        header.write(content);
        return new Ber(tag, content, header.toByteArray());
    }

    static Ber parse(byte[] encoding) throws IOException {
        return read(new java.io.ByteArrayInputStream(encoding));
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    /** The elements inside a constructed element. */
    List<Ber> children() throws IOException {
        List<Ber> list = new ArrayList<Ber>();
        java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(content);
        for (Ber b = read(in); b != null; b = read(in)) {
            list.add(b);
        }
        return list;
    }

    String string() {
        return new String(content, StandardCharsets.UTF_8);
    }

    BigInteger integer() {
        return new BigInteger(content);
    }

    // ---- DER writing ----

    static byte[] tlv(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            if (p != null) {
                body.write(p, 0, p.length);
            }
        }
        int len = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (len < 0x80) {
            out.write(len);
        } else {
            int n = len > 0xffffff ? 4 : len > 0xffff ? 3 : len > 0xff ? 2 : 1;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) {
                out.write(len >>> (8 * i));
            }
        }
        out.write(body.toByteArray(), 0, len);
        return out.toByteArray();
    }

    static byte[] seq(byte[]... parts) {
        return tlv(0x30, parts);
    }

    static byte[] integer(long value) {
        return tlv(0x02, BigInteger.valueOf(value).toByteArray());
    }

    static byte[] enumerated(int value) {
        return tlv(0x0a, BigInteger.valueOf(value).toByteArray());
    }

    static byte[] octets(byte[] value) {
        return tlv(0x04, value);
    }

    static byte[] octets(String value) {
        return tlv(0x04, value.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] oid(String dotted) {
        String[] arcs = dotted.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(Integer.parseInt(arcs[0]) * 40 + Integer.parseInt(arcs[1]));
        for (int i = 2; i < arcs.length; i++) {
            long v = Long.parseLong(arcs[i]);
            int n = 0;
            for (long t = v; t > 0x7f; t >>>= 7) {
                n++;
            }
            for (int j = n; j >= 0; j--) {
                out.write((int) ((v >>> (7 * j)) & 0x7f) | (j > 0 ? 0x80 : 0));
            }
        }
        return tlv(0x06, out.toByteArray());
    }

    static byte[] generalizedTime(java.util.Date date) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyyMMddHHmmss'Z'");
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return tlv(0x18, f.format(date).getBytes(StandardCharsets.US_ASCII));
    }

    static byte[] bitString(byte[] value) {
        // The leading unused-bits count is left at 0, so only bit strings of whole bytes can be
        // written.
        byte[] body = new byte[value.length + 1];
        System.arraycopy(value, 0, body, 1, value.length);
        return tlv(0x03, body);
    }
}
