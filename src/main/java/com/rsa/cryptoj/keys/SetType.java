/*
 * Describes an ASN.1 SET with a fixed list of named, typed components under universal tag 17. The
 * constructor builds two lookup maps, identifier to index and tag to index, and rejects duplicates
 * in either. Name and tag lookups, decoding and value construction all go through these maps or
 * the copied component array. Values are built from a List or Object array matched to the
 * components by position, or decoded from constructed BER in any element order by mapping each tag
 * to its slot. Both paths yield a SetValue with one slot per component, null where absent.
 */
package com.rsa.cryptoj.keys;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SetType extends AsnType {
    /**
     * Maps identifier to boxed index and is filled once in the constructor.
     */
    private final Map nameIndex = new HashMap();
    /**
     * Maps tag to boxed index; a component whose type reports tag -1 is left out, so tag lookup
     * and decoding can never reach it.
     */
    private final Map tagIndex = new HashMap();
    /**
     * A private clone of the constructor's array, so later changes to the caller's array don't
     * reach this type.
     */
    private final TypedIdentifier[] componentTypes;

    private SetType(int explicitTag, int implicitTag, String name, TypedIdentifier[] componentTypes) {
        super(explicitTag, implicitTag, 17, name);
        // A null array or null element raises IllegalArgumentException, while a duplicate
        // identifier or tag raises Asn1Exception.
        if (componentTypes == null) {
            throw new IllegalArgumentException("The componentTypes parameter is null.");
        }
        for (int i = 0; i < componentTypes.length; i++) {
            TypedIdentifier tf = componentTypes[i];
            if (tf == null) {
                throw new IllegalArgumentException("The componentTypes parameter contains a null element.");
            }
            // put returns the earlier index for a repeated identifier, so "a" at 0 and again at 2
            // is reported as (0, 2).
            Object previous = this.nameIndex.put(tf.getIdentifier(), Integer.valueOf(i));
            if (previous != null) {
                throw new Asn1Exception(new StringBuilder("Two component types have the same identifier: ").append(tf.getIdentifier()).append(" (").append(previous).append(", ").append(i).append(")").toString());
            }
            // The type's tag, not the identifier, decides which slot a decoded element fills.
            int tag = tf.getType().getTag();
            if (tag != -1) {
                if (this.tagIndex.containsKey(Integer.valueOf(tag))) {
                    throw new Asn1Exception(new StringBuilder("Two component types have the same tag: ").append(Asn1Util.tagToString(tag)).append(" (").append(this.tagIndex.get(Integer.valueOf(tag))).append(", ").append(i).append(")").toString());
                }
                this.tagIndex.put(Integer.valueOf(tag), Integer.valueOf(i));
            }
        }
        // The clone is made after validation, so the maps and the array agree on every index.
        this.componentTypes = (TypedIdentifier[]) componentTypes.clone();
    }

    public SetType(TypedIdentifier[] componentTypes) {
        this(-1, 17, null, componentTypes);
    }

    @Override
    AsnType copyWithTags(int explicitTag, int implicitTag, String name) {
        // The array goes back through the full constructor, so the copy rebuilds and rechecks its
        // own maps.
        return new SetType(explicitTag, implicitTag, name, this.componentTypes);
    }

    @Override
    Asn1Value fromObject(Object object) {
        List<Object> values;
        Asn1Value[] components;
        // Values are read by position with get(i), so a List or Object array is needed here, and a
        // general Collection falls through to the superclass.
        if (object == null || !(object instanceof List)) {
            if (object == null || !(object instanceof Object[])) {
                return super.fromObject(object);
            }
            values = Arrays.asList((Object[]) object);
        } else {
            values = (List) object;
        }
        // Counts must match exactly, with absent components given as null entries rather than left
        // out: three components and two values throws "expected: 3, was: 2".
        if (values.size() != this.componentTypes.length) {
            throw new Asn1Exception(new StringBuilder("Incorrect number of values provided. (expected: ").append(this.componentTypes.length).append(", was: ").append(values.size()).append(")").toString());
        }
        components = new Asn1Value[this.componentTypes.length];
        for (int i = 0; i < components.length; i++) {
            Object comp = values.get(i);
            TypedIdentifier tf = this.componentTypes[i];
            // a null value is left absent only for DEFAULT or OPTIONAL components
            if (comp != null || (tf.getFlags() & 3) == 0) {
                // Flag bit 1 (DEFAULT) and bit 2 (OPTIONAL) make up the mask 3, and a null for a
                // component with neither bit is still passed to fromObject.
                components[i] = tf.getType().fromObject(comp);
            }
        }
        // Slots stay in component order with nulls; SetValue sorts only when writing.
        return new SetValue(this, components);
    }

    @Override
    boolean sameDefinition(AsnType otherType) {
        if (!super.sameDefinition(otherType)) {
            return false;
        }
        SetType that = (SetType) otherType;
        if (that.componentTypes.length != this.componentTypes.length) {
            return false;
        }
        // Identifier, definition and flags are compared by position, so the same components in
        // another order don't match.
        for (int i = 0; i < this.componentTypes.length; i++) {
            TypedIdentifier thatTf = that.componentTypes[i];
            TypedIdentifier thisTf = this.componentTypes[i];
            if (!thisTf.getIdentifier().equals(thatTf.getIdentifier())) {
                return false;
            }
            if (!thisTf.getType().sameDefinition(thatTf.getType())) {
                return false;
            }
            if (thisTf.getFlags() != thatTf.getFlags()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int getFieldIndex(String identifier) {
        Integer index = (Integer) this.nameIndex.get(identifier);
        if (index != null) {
            return index.intValue();
        }
        // An unknown identifier throws rather than returning an index, so SetValue.withName can't
        // read a wrong slot.
        throw new Asn1Exception("identifier not found: " + identifier);
    }

    @Override
    Asn1Value decodeContent(BerInputStream stream) throws IOException {
        if (stream.isConstructed()) {
            // Slots start null, and elements may arrive in any order because each is placed by its
            // tag.
            Asn1Value[] components = new Asn1Value[this.componentTypes.length];
            while (stream.nextValue()) {
                // An element whose identifier matches no registered tag makes getFieldTag throw.
                int index = getFieldTag(stream.getIdentifier());
                // A second element for an already filled slot is rejected, naming the component
                // and this type.
                if (components[index] != null) {
                    throw new Asn1Exception(new StringBuilder("Unexpected duplicate component \"").append(getElementName(index)).append("\" of ").append(this).toString());
                }
                components[index] = this.componentTypes[index].getType().decode(stream);
            }
            // Once the stream ends, a missing component without DEFAULT or OPTIONAL fails the
            // decode, and absent optional ones stay null.
            for (int i = 0; i < components.length; i++) {
                if (components[i] == null && (getComponent(i).getFlags() & 3) == 0) {
                    throw new Asn1Exception("End of SET before all non-optional components received.");
                }
            }
            return new SetValue(this, components);
        }
        throw new Asn1Exception("Expected constructed, was primitive.");
    }

    @Override
    public int getFieldTag(int tag) {
        Integer index = (Integer) this.tagIndex.get(Integer.valueOf(tag));
        if (index != null) {
            return index.intValue();
        }
        throw new Asn1Exception(new StringBuilder("tag not found: ").append(Asn1Util.tagToString(tag)).toString());
    }

    @Override
    public AsnType elementAt(int index) {
        // Bad indexes raise IllegalArgumentException here, while getElementName and getComponent
        // raise Asn1Exception for the same input.
        if (index >= 0 && index < this.componentTypes.length) {
            return this.componentTypes[index].getType();
        }
        throw new IllegalArgumentException("The index parameter is out of bounds: " + index + " (0<=index<" + this.componentTypes.length + ")");
    }

    @Override
    public boolean equals(Object otherObj) {
        // Beyond the superclass check, component descriptors must be equal position by position.
        if (super.equals(otherObj) && (otherObj instanceof SetType)) {
            SetType other = (SetType) otherObj;
            if (other.componentTypes.length != this.componentTypes.length) {
                return false;
            }
            for (int i = 0; i < this.componentTypes.length; i++) {
                if (!this.componentTypes[i].equals(other.componentTypes[i])) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public String getElementName(int index) {
        if (index >= 0 && index < this.componentTypes.length) {
            return this.componentTypes[index].getIdentifier();
        }
        throw new Asn1Exception("The index parameter is out of bounds: " + index + " (0<=index<" + this.componentTypes.length + ")");
    }

    public TypedIdentifier getComponent(int index) {
        if (index >= 0 && index < this.componentTypes.length) {
            return this.componentTypes[index];
        }
        throw new Asn1Exception("The index parameter is out of bounds: " + index + " (0<=index<" + this.componentTypes.length + ")");
    }

    @Override
    public boolean isConstructed() {
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (int i = 0; i < this.componentTypes.length; i++) {
            // The hash depends on order: hashes 2 then 5 give (0*3+2)*3+5 = 11, while 5 then 2
            // give 17.
            hash = ((hash * 3) + this.componentTypes[i].hashCode());
        }
        return super.hashCode() + hash;
    }

    @Override
    public int size() {
        return this.componentTypes.length;
    }

    @Override
    public String toString() {
        String ret = "SET {";
        for (int i = 0; i < this.componentTypes.length; i++) {
            TypedIdentifier component = this.componentTypes[i];
            String suffix = "";
            // Bit 1 prints DEFAULT and bit 2 prints OPTIONAL, and both can appear together.
            if ((component.getFlags() & 1) != 0) {
                suffix = new StringBuilder(String.valueOf(suffix)).append(" DEFAULT").toString();
            }
            if ((component.getFlags() & 2) != 0) {
                suffix = new StringBuilder(String.valueOf(suffix)).append(" OPTIONAL").toString();
            }
            String typeName = component.getType().getDisplayName();
            if (i > 0) {
                ret = new StringBuilder(String.valueOf(ret)).append(",").toString();
            }
            ret = new StringBuilder(String.valueOf(ret)).append("\n").append(component.getIdentifier()).append("\t").append(typeName).append(suffix).toString();
        }
        // Each line holds the identifier, a tab, the type's display name and the suffix, indented
        // by a tab under the header.
        return new StringBuilder(String.valueOf(super.toString())).append(ret.replaceAll("\n", "\n\t")).append("\n").append("}").toString();
    }
}
