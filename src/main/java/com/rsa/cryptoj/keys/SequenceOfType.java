/*
 * Describes an ASN.1 SEQUENCE OF: a constructed type with universal tag 16 in which every element
 * has the same component type. Values come either from fromObject, which converts each entry of a
 * List or Object[] with the component type, or from decodeContent, which reads elements until the
 * BerInputStream reports no next value. Both paths end in a SequenceOfValue. Field lookups treat
 * the type as having one field at index 0, and lookups by identifier throw.
 */
package com.rsa.cryptoj.keys;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import support.text.format.util.MessageUtils;

public final class SequenceOfType extends AsnType {
    private final AsnType componentType;

    private SequenceOfType(int implicitTag, int explicitTag, String universalTag, AsnType componentType) {
        // 16 is the universal tag of SEQUENCE, the same one SequenceType passes.
        super(implicitTag, explicitTag, 16, universalTag);
        if (componentType == null)
            throw new IllegalArgumentException("The componentType parameter is null.");
        this.componentType = componentType;
    }

    public SequenceOfType(AsnType componentType) {
        this(-1, 16, null, componentType);
    }

    @Override
    AsnType copyWithTags(int implicitTag, int explicitTag, String universalTag) {
        return new SequenceOfType(implicitTag, explicitTag, universalTag, this.componentType);
    }

    @Override
    Asn1Value fromObject(Object value) {
        List list;
        // Accepts a List or an Object[]; anything else, null included, is left to
        // AsnType.fromObject. An empty list gives an empty SequenceOfValue.
        if (value != null && value instanceof List)
            list = (List) value;
        else if (value == null || !(value instanceof Object[]))
            return super.fromObject(value);
        else
            list = Arrays.asList((Object[]) value);
        Asn1Value[] values = new Asn1Value[list.size()];
        for (int i = 0; i < values.length; i++) {
            Object elementValue = list.get(i);
            values[i] = this.componentType.fromObject(elementValue);
        }
        return new SequenceOfValue(this, values);
    }

    @Override
    boolean sameDefinition(AsnType t) {
        if (!super.sameDefinition(t))
            return false;
        SequenceOfType anotherType = (SequenceOfType) t;
        return this.componentType.sameDefinition(anotherType.componentType);
    }

    @Override
    public int getFieldIndex(String identifier) {
        // Elements have no identifiers, so identifier lookups are refused here and in
        // getElementName.
        throw new Asn1Exception("Cannot get component type index by identifier for a SEQUENCE OF.");
    }

    @Override
    Asn1Value decodeContent(BerInputStream decoder) throws IOException {
        // SEQUENCE OF content must be in constructed form.
        if (!decoder.isConstructed())
            throw new Asn1Exception("Expected constructed, was primitive.");
        List list = new ArrayList();
        // Elements are decoded in input order, one per nextValue().
        while (decoder.nextValue())
            list.add(this.componentType.decode(decoder));
        // The decoded list goes back through fromObject, so each Asn1Value passes through
        // componentType.fromObject before it is wrapped.
        return fromObject(list);
    }

    @Override
    public int getFieldTag(int index) {
        // The single field is found only by the component type's tag, and its index is always 0.
        if (index != this.componentType.getTag())
            throw new Asn1Exception(MessageUtils.newBuilder("tag not found: ").append(Asn1Util.tagToString(index)).toString());
        return 0;
    }

    @Override
    public AsnType elementAt(int index) {
        // 0 is the only valid index, matching size() of 1.
        if (index < 0 || index >= 1)
            throw new IllegalArgumentException("The index parameter is out of bounds: " + index + " (0<=index<1)");
        return this.componentType;
    }

    @Override
    public boolean equals(Object object) {
        if (super.equals(object) && object instanceof SequenceOfType) {
            SequenceOfType other = (SequenceOfType) object;
            return this.componentType.equals(other.componentType);
        }
        return false;
    }

    @Override
    public String getElementName(int index) {
        throw new Asn1Exception("Cannot get component identifier for a SEQUENCE OF.");
    }

    @Override
    public boolean isConstructed() {
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same two parts that equals compares, so equal types hash alike.
        return super.hashCode() + this.componentType.hashCode();
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public String toString() {
        return super.toString() + "SEQUENCE OF " + this.componentType.getDisplayName();
    }
}
