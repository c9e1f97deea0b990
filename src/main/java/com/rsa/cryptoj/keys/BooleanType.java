/*
 * Defines the ASN.1 BOOLEAN primitive type with tag number 1. It is shared through INSTANCE, and
 * copyWithTags makes copies with other tags.
 */
package com.rsa.cryptoj.keys;

public final class BooleanType extends PrimitiveType {
    static final int tagNumber = 1;

    private BooleanType(int tagClass, int tag, String name) {
        super(tagClass, tag, tagNumber, name);
    }

    private BooleanType() {
        this(-1, tagNumber, null);
    }

    AsnType copyWithTags(int i, int i1, String s) {
        return new BooleanType(i, i1, s);
    }

    Asn1Value fromObject(Object o) {
        // Boolean objects become BooleanValue; any other object is left to the superclass.
        if (o != null && o instanceof Boolean) {
            return new BooleanValue(this, (Boolean) o);
        }
        return super.fromObject(o);
    }

    Asn1Value fromPrimitiveBytes(byte[] content) {
        if (content == null) {
            throw new IllegalArgumentException("content parameter is null.");
        }
        if (content.length != 1) {
            throw new Asn1Exception("BooleanValue content must consist of exactly one octet.");
        }
        // Decoding requires exactly one content octet. 0x00 gives false, and any other value, such
        // as 0x01 or 0xFF, gives true.
        return new BooleanValue(this, !(content[0] == 0x00));
    }

    public static final BooleanType INSTANCE = new BooleanType();

    public String toString() {
        StringBuilder ans = new StringBuilder();
        ans.append(super.toString());
        ans.append("BOOLEAN");
        return ans.toString();
    }
}
