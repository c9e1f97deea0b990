/*
 * Turns a flat array of ASN1Container, in which group entries are closed by EndContainer, into a
 * tree of Node and walks that tree to decode BER into the containers or to encode their values as
 * DER. Decoding moves one position forward through the data: each node reads one TLV and matches
 * it by tag. An optional field that does not match is marked absent, a CHOICE is tried one
 * alternative at a time, and a group recurses within the bounds of its contents. Encoding writes
 * each node in template order, building a group's body before its header and then rewriting or
 * wrapping the identifier for context tags. The tree is rebuilt on every call, and all results
 * live in the containers.
 */
package com.rsa.asn1;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * BER decoding into, and DER encoding from, a flat template of containers (see ASN1Container).
 */
public final class ASN1
{
    private ASN1()
    {
    }

    /** One template entry with, for a SEQUENCE or CHOICE, the entries it holds. */
    private static final class Node
    {
        final ASN1Container c;
        final List<Node> kids = new ArrayList<Node>();

        Node(ASN1Container c)
        {
            this.c = c;
        }
    }

    /**
     * Decodes the BER data at offset into the containers and returns the number of bytes read.
     * Fields that are absent are marked with dataPresent false; a required field that is missing
     * or data that does not fit the template throws.
     */
    public static int berDecode(byte[] ber, int offset, ASN1Container[] containers) throws ASN_Exception
    {
        if (ber == null)
        {
            throw new ASN_Exception("No BER data.");
        }
        Node root = tree(containers);
        // The result counts from offset. Bytes after the template's last field are neither read
        // nor checked. Example: a template of one INTEGER, decoded at offset 4 of data holding 02
        // 01 05 there, returns 3.
        return decodeList(root.kids, ber, offset, ber.length) - offset;
    }

    /** The DER encoding of the containers that have values. */
    public static byte[] derEncode(ASN1Container[] containers) throws ASN_Exception
    {
        Node root = tree(containers);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encodeList(root.kids, out);
        return out.toByteArray();
    }

    /**
     * Keeps a stack of open groups. Every entry becomes a child of the top group, and an entry
     * whose opensGroup is true is also pushed. Example: [Sequence, OID, Encoded, End] gives root →
     * Sequence → {OID, Encoded}. Groups still open when the array ends are closed implicitly, but
     * an EndContainer with only the root open throws.
     */
    private static Node tree(ASN1Container[] containers) throws ASN_Exception
    {
        if (containers == null)
        {
            throw new ASN_Exception("No ASN.1 template.");
        }
        Node root = new Node(null);
        Deque<Node> open = new ArrayDeque<Node>();
        open.push(root);
        for (ASN1Container c : containers)
        {
            if (c == null)
            {
                throw new ASN_Exception("Null entry in an ASN.1 template.");
            }
            if (c instanceof EndContainer)
            {
                if (open.size() == 1)
                {
                    throw new ASN_Exception("EndContainer without an open SEQUENCE.");
                }
                open.pop();
                continue;
            }
            Node n = new Node(c);
            open.peek().kids.add(n);
            if (c.opensGroup())
            {
                open.push(n);
            }
        }
        return root;
    }

    private static int decodeList(List<Node> kids, byte[] ber, int pos, int limit) throws ASN_Exception
    {
        for (Node n : kids)
        {
            pos = decodeNode(n, ber, pos, limit);
        }
        return pos;
    }

    /**
     * A CHOICE has no tag of its own, so it matches when any alternative does; nested CHOICEs are
     * searched recursively.
     */
    private static boolean nodeMatches(Node n, int identifier)
    {
        if (n.c instanceof ChoiceContainer)
        {
            for (Node alt : n.kids)
            {
                if (nodeMatches(alt, identifier))
                {
                    return true;
                }
            }
            return false;
        }
        return n.c.matches(identifier);
    }

    private static int decodeNode(Node n, byte[] ber, int pos, int limit) throws ASN_Exception
    {
        // At the end of the range t is null, which lets trailing optional fields be absent.
        // Reading the TLV does not consume it; pos only advances once a node matches.
        Tlv t = Tlv.atEnd(ber, pos, limit) ? null : Tlv.read(ber, pos, limit);
        if (n.c instanceof ChoiceContainer)
        {
            if (t != null)
            {
                // The first matching alternative wins. The others are cleared so that values from
                // an earlier decode do not linger, and the CHOICE itself receives the whole
                // encoding of the chosen alternative.
                for (Node alt : n.kids)
                {
                    if (nodeMatches(alt, t.id))
                    {
                        for (Node other : n.kids)
                        {
                            if (other != alt)
                            {
                                markAbsent(other);
                            }
                        }
                        int end = decodeNode(alt, ber, pos, limit);
                        n.c.setData(ber, pos, end - pos);
                        return end;
                    }
                }
            }
            if (n.c.isOptional())
            {
                markAbsent(n);
                return pos;
            }
            throw new ASN_Exception("No alternative of a CHOICE fits the BER data.");
        }
        // An optional field that does not match leaves pos unchanged, so the same element is
        // offered to the next template entry.
        if (t == null || !n.c.matches(t.id))
        {
            if (n.c.isOptional())
            {
                markAbsent(n);
                return pos;
            }
            throw new ASN_Exception(t == null ? "Missing a required field in the BER data."
                : "Unexpected tag 0x" + Integer.toHexString(t.id) + " in the BER data.");
        }
        decodeMatched(n, ber, t);
        return t.end;
    }

    /** Decodes one element of an OfContainer into a copy of its template. */
    static void decodeElement(ASN1Container c, byte[] ber, Tlv t) throws ASN_Exception
    {
        decodeMatched(new Node(c), ber, t);
    }

    /**
     * For an explicit tag, the outer contents must hold exactly one element whose tag is the
     * field's universal tag. An EncodedContainer with 0xFF accepts any tag, and string types may
     * also arrive constructed. Example: [1] EXPLICIT INTEGER encoded as A1 03 02 01 05 gives t =
     * the A1 element and inner = 02 01 05.
     */
    private static void decodeMatched(Node n, byte[] ber, Tlv t) throws ASN_Exception
    {
        ASN1Container c = n.c;
        Tlv inner = t;
        if (c.isExplicit())
        {
            inner = Tlv.read(ber, t.contentStart, t.contentEnd);
            int expected = c.universalTag();
            boolean any = c instanceof EncodedContainer && expected == 0xFF;
            if (inner.end != t.contentEnd || !(any || inner.id == expected || (c.stringType() && inner.id == (expected | 0x20))))
            {
                throw new ASN_Exception("Unexpected contents of an explicitly tagged field.");
            }
        }
        if (c.opensGroup())
        {
            if (!t.constructed())
            {
                throw new ASN_Exception("A SEQUENCE must be constructed.");
            }
            // The group container is given the whole outer element. Its children then decode
            // within the inner contents, and they must use up those contents exactly.
            c.decodeValue(ber, t);
            int end = decodeList(n.kids, ber, inner.contentStart, inner.contentEnd);
            if (end != inner.contentEnd)
            {
                throw new ASN_Exception("Unexpected data at the end of a SEQUENCE.");
            }
            return;
        }
        c.decodeValue(ber, inner);
    }

    /**
     * Clears the node and, recursively, every field inside it, so an absent SEQUENCE leaves none
     * of its members marked present.
     */
    private static void markAbsent(Node n)
    {
        n.c.clear();
        for (Node kid : n.kids)
        {
            markAbsent(kid);
        }
    }

    private static void encodeList(List<Node> kids, ByteArrayOutputStream out) throws ASN_Exception
    {
        for (Node n : kids)
        {
            encodeNode(n, out);
        }
    }

    /**
     * A CHOICE counts as having a value when an alternative does, or when it has a non-zero tag,
     * which is then written as a zero-length element.
     */
    private static boolean hasValue(Node n)
    {
        if (n.c instanceof ChoiceContainer)
        {
            for (Node alt : n.kids)
            {
                if (hasValue(alt))
                {
                    return true;
                }
            }
            return n.c.tag != 0;
        }
        return n.c.dataPresent;
    }

    private static void encodeNode(Node n, ByteArrayOutputStream out) throws ASN_Exception
    {
        ASN1Container c = n.c;
        if (c instanceof ChoiceContainer)
        {
            for (Node alt : n.kids)
            {
                if (hasValue(alt))
                {
                    encodeNode(alt, out);
                    return;
                }
            }
            // With tag 5 this writes 05 00, an ASN.1 NULL.
            if (c.tag != 0)
            {
                out.write(c.tag);
                out.write(0);
                return;
            }
            if (c.isOptional())
            {
                return;
            }
            throw new ASN_Exception("No alternative of a CHOICE has a value.");
        }
        if (!c.dataPresent)
        {
            if (c.isOptional())
            {
                return;
            }
            throw new ASN_Exception("A required ASN.1 field has no value.");
        }
        // Encoded and Composite containers return a complete TLV from encodeValue, so no header is
        // added for them.
        boolean whole = c instanceof EncodedContainer || c instanceof CompositeContainer;
        byte[] element;
        if (c.opensGroup())
        {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            encodeList(n.kids, body);
            element = tlv(c.universalTag(), body.toByteArray());
        }
        else if (whole)
        {
            element = c.encodeValue();
        }
        else
        {
            element = tlv(c.universalTag(), c.encodeValue());
        }
        if (c.isExplicit())
        {
            // An explicit tag wraps the whole element in a new constructed TLV; for example,
            // context number 1 gives identifier 0xA1.
            element = tlv(c.outerTag(), element);
        }
        else if ((c.special & ASN1Container.CONTEXT) != 0 && element.length != 0)
        {
            element[0] = (byte) c.outerTag();
        }
        out.write(element, 0, element.length);
    }

    private static byte[] tlv(int id, byte[] contents)
    {
        // The six extra bytes leave room for the identifier and length octets.
        ByteArrayOutputStream out = new ByteArrayOutputStream(contents.length + 6);
        Tlv.write(out, id, contents, 0, contents.length);
        return out.toByteArray();
    }
}
