package com.rsa.jsafe.cert;

/**
 * An attribute: a type and a set of values, each value given as its DER encoding.
 */
public class Attribute {

    private final ObjectID type;
    private final byte[][] values;

    public Attribute(ObjectID type, byte[]... values) {
        this.type = type;
        // Only the outer array is copied. The value byte arrays are still shared with the caller,
        // and the same holds for getValues.
        this.values = values.clone();
    }

    public ObjectID getType() {
        return type;
    }

    /** Returns the DER encodings of the values. */
    public byte[][] getValues() {
        return values.clone();
    }

    /** Returns the DER encoding of SEQUENCE { type, SET OF values }. */
    public byte[] getEncoded() {
        // Each value must already be DER. Values go into the SET (tag 0x31) in the order given.
        return Der.tlv(0x30, Der.oid(type.toString()), Der.tlv(0x31, values));
    }
}
