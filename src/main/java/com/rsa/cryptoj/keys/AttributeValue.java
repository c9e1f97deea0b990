package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.Der;

import java.util.List;

/**
 * One decoded Attribute ::= SEQUENCE { attrType OBJECT IDENTIFIER, attrValues SET OF ANY }: its
 * type and the DER encoding of each value.
 */
final class AttributeValue {

    private final ObjectIdentifier2 type;
    private final byte[][] values;

    /**
     * Decodes the attribute. The flag is false at every call: the values are always kept as
     * their DER encodings.
     */
    AttributeValue(Asn1Value attribute, boolean decodeValues) {
        try {
            // Re-encodes the value and splits it into its children: the type at index 0 and the
            // SET of values at index 1.
            List parts = Der.children(Asn1Util.encode(attribute));
            this.type = (ObjectIdentifier2) Asn1Util.decode(ObjectIdentifierType.INSTANCE, (byte[]) parts.get(0));
            List set = Der.children((byte[]) parts.get(1));
            this.values = (byte[][]) set.toArray(new byte[set.size()][]);
        } catch (RuntimeException e) {
            // Any runtime failure, such as a missing child or a non-OID type, is reported as this
            // one exception.
            throw new Asn1Exception("Invalid attribute encoding.");
        }
    }

    public ObjectIdentifier2 getType() {
        return type;
    }

    public byte[][] getValues() {
        // The outer array is new, but each inner byte array is shared with this object.
        return (byte[][]) values.clone();
    }
}
