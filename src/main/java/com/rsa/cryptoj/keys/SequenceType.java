/*
 * Describes an ASN.1 SEQUENCE with named, ordered components. Each component is a TypedIdentifier
 * carrying an identifier, a type and DEFAULT/OPTIONAL flag bits. The constructor validates the
 * components and builds two maps, identifier to position and tag to position, which getFieldIndex
 * and getFieldTag use. Values come either from fromObject, which takes one Java value per
 * component, or from decodeContent, which matches encoded elements to components in order and
 * skips absent DEFAULT or OPTIONAL ones. Both paths produce a SequenceValue that holds null for
 * each component left out.
 */
package com.rsa.cryptoj.keys;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import support.text.format.util.MessageUtils;

public final class SequenceType extends AsnType {
    private final TypedIdentifier[] componentTypes;

    /**
     * Maps each component identifier to its position; getFieldIndex reads it.
     */
    private final Map indexById = new HashMap();

    /**
     * Maps a tag to the position of the first component with that tag; tags of -1 are never
     * entered.
     */
    private final Map indexByTag = new HashMap();

    private SequenceType(int implicitTag, int explicitTag, String universalTag, TypedIdentifier[] componentTypes) {
        super(implicitTag, explicitTag, 16, universalTag);
        if (componentTypes == null)
            throw new IllegalArgumentException("The componentTypes parameter is null.");
        // Components are checked and indexed in order, and any failure throws before the array is
        // stored.
        for (int i = 0; i < componentTypes.length; i++) {
            TypedIdentifier spec = componentTypes[i];
            if (spec == null)
                throw new IllegalArgumentException("The componentTypes parameter contains a null element.");
            Integer index = Integer.valueOf(i);
            // put returns the earlier position for a repeated identifier, so the error can name
            // both positions.
            Object priorComponent = this.indexById.put(spec.getIdentifier(), index);
            if (priorComponent != null)
                throw new Asn1Exception(MessageUtils.appendNumber(MessageUtils.newBuilder("Two component types have the same identifier: ").append(spec.getIdentifier()).append(" (").append(priorComponent).append(", "), i, ")"));
            int prospectiveTag = spec.getType().getTag();
            if (prospectiveTag != -1) {
                Integer key = Integer.valueOf(prospectiveTag);
                if (this.indexByTag.containsKey(key)) {
                    // A repeated tag is an error only when Asn1Util.tagClass gives a non-zero
                    // class. With class 0, the first position stays in the map and the later
                    // component is not indexed by tag.
                    int cls = Asn1Util.tagClass(prospectiveTag);
                    if (cls != 0)
                        throw new Asn1Exception(MessageUtils.newBuilder("Two component types have the same tag: ").append(Asn1Util.tagToString(prospectiveTag)).append(" (").append(this.indexByTag.get(key)).append(", ").append(i).append(")").toString());
                    continue;
                }
                this.indexByTag.put(key, index);
            }
        }
        // The clone is taken after all checks, so later changes to the caller's array do not reach
        // this type.
        this.componentTypes = (TypedIdentifier[]) componentTypes.clone();
    }

    public SequenceType(TypedIdentifier[] components) {
        this(-1, 16, null, components);
    }

    @Override
    AsnType copyWithTags(int implicitTag, int explicitTag, String universalTag) {
        return new SequenceType(implicitTag, explicitTag, universalTag, this.componentTypes);
    }

    @Override
    Asn1Value fromObject(Object value) {
        List list;
        if (value != null && value instanceof List)
            list = (List) value;
        else if (value == null || !(value instanceof Object[]))
            return super.fromObject(value);
        else
            list = Arrays.asList((Object[]) value);
        // One value per component, in order, is required even when some components may be absent.
        if (list.size() != this.componentTypes.length)
            throw new Asn1Exception(MessageUtils.newBuilder("Incorrect number of values provided. (expected: ").append(this.componentTypes.length).append(", was: ").append(list.size()).append(")").toString());
        Asn1Value[] values = new Asn1Value[this.componentTypes.length];
        for (int i = 0; i < values.length; i++) {
            Object elementValue = list.get(i);
            TypedIdentifier component = this.componentTypes[i];
            // optional and default components may be left out
            if (elementValue == null && (component.getFlags() & 0x3) != 0)
                continue;
            values[i] = component.getType().fromObject(elementValue);
        }
        return new SequenceValue(this, values);
    }

    @Override
    boolean sameDefinition(AsnType t) {
        // Compares component by component, in order: identifiers, types through sameDefinition,
        // and flags must all agree.
        if (!super.sameDefinition(t))
            return false;
        SequenceType anotherType = (SequenceType) t;
        if (anotherType.componentTypes.length != this.componentTypes.length)
            return false;
        for (int i = 0; i < this.componentTypes.length; i++) {
            TypedIdentifier component = this.componentTypes[i];
            TypedIdentifier anotherComponent = anotherType.componentTypes[i];
            if (!component.getIdentifier().equals(anotherComponent.getIdentifier()))
                return false;
            if (!component.getType().sameDefinition(anotherComponent.getType()))
                return false;
            if (component.getFlags() != anotherComponent.getFlags())
                return false;
        }
        return true;
    }

    @Override
    public int getFieldIndex(String identifier) {
        Integer index = (Integer) this.indexById.get(identifier);
        if (index == null)
            throw new Asn1Exception(MessageUtils.concat("identifier not found: ", identifier));
        return index.intValue();
    }

    @Override
    Asn1Value decodeContent(BerInputStream decoder) throws IOException {
        if (!decoder.isConstructed())
            throw new Asn1Exception("Expected constructed, was primitive.");
        Asn1Value[] values = new Asn1Value[this.componentTypes.length];
        int index = 0;
        // Each encoded element is matched to the next component whose type accepts its tag. For
        // example, with components a [0] OPTIONAL and b INTEGER, and input holding only an
        // INTEGER, a fails the check and is skipped, b takes the value, and values[0] stays null.
        while (decoder.nextValue()) {
            // An element left over after the last component has been used throws.
            if (index == this.componentTypes.length)
                throw new Asn1Exception(MessageUtils.newBuilder("Actual tag does not match any remaining optional or default component types. (actual: ").append(Asn1Util.tagToString(decoder.getIdentifier())).append(")").toString());
            TypedIdentifier component = this.componentTypes[index];
            while (!component.getType().matchesTag(decoder.getIdentifier())) {
                // Only a DEFAULT or OPTIONAL component can be skipped; a mandatory component that
                // does not match throws.
                if ((component.getFlags() & 0x3) == 0)
                    throw new Asn1Exception(MessageUtils.newBuilder("Actual tag does not match expected implicit tag. (expected: ").append(Asn1Util.tagToString(component.getType().getTag())).append(", actual: ").append(Asn1Util.tagToString(decoder.getIdentifier())).append(")").toString());
                index++;
                if (index == this.componentTypes.length)
                    throw new Asn1Exception(MessageUtils.newBuilder("Actual tag does not match any remaining optional or default component types. (actual: ").append(Asn1Util.tagToString(decoder.getIdentifier())).append(")").toString());
                component = this.componentTypes[index];
            }
            values[index] = component.getType().decode(decoder);
            index++;
        }
        // Once the input runs out, every unfilled component must be DEFAULT or OPTIONAL; their
        // slots stay null.
        while (index < this.componentTypes.length) {
            TypedIdentifier component = this.componentTypes[index];
            if ((component.getFlags() & 0x3) == 0)
                throw new Asn1Exception(MessageUtils.newBuilder("No value for mandatory type at depth ").append(decoder.getDepth()).toString());
            index++;
        }
        return new SequenceValue(this, values);
    }

    @Override
    public int getFieldTag(int index) {
        // The argument is a tag looked up in indexByTag, and the result is the position of the
        // first component with that tag.
        Integer tag = (Integer) this.indexByTag.get(index);
        if (tag == null)
            throw new Asn1Exception(MessageUtils.newBuilder("tag not found: ").append(Asn1Util.tagToString(index)).toString());
        return tag.intValue();
    }

    @Override
    public AsnType elementAt(int index) {
        // An out-of-range index throws IllegalArgumentException here, while getElementName and
        // getComponentSpec throw Asn1Exception.
        if (index < 0 || index >= this.componentTypes.length)
            throw new IllegalArgumentException(MessageUtils.concatNumber(MessageUtils.concatNumber("The index parameter is out of bounds: ", index, " (0<=index<"), this.componentTypes.length, ")"));
        return this.componentTypes[index].getType();
    }

    @Override
    public boolean equals(Object object) {
        if (super.equals(object) && object instanceof SequenceType) {
            SequenceType sequenceType = (SequenceType) object;
            if (this.componentTypes.length != sequenceType.componentTypes.length)
                return false;
            for (int i = 0; i < this.componentTypes.length; i++) {
                if (!this.componentTypes[i].equals(sequenceType.componentTypes[i]))
                    return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public String getElementName(int index) {
        if (index < 0 || index >= this.componentTypes.length)
            throw new Asn1Exception(MessageUtils.concatNumber(MessageUtils.concatNumber("The index parameter is out of bounds: ", index, " (0<=index<"), this.componentTypes.length, ")"));
        return this.componentTypes[index].getIdentifier();
    }

    public TypedIdentifier getComponentSpec(int index) {
        if (index < 0 || index >= this.componentTypes.length)
            throw new Asn1Exception(MessageUtils.concatNumber(MessageUtils.concatNumber("The index parameter is out of bounds: ", index, " (0<=index<"), this.componentTypes.length, ")"));
        return this.componentTypes[index];
    }

    @Override
    public boolean isConstructed() {
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the component hashes in order as h*3 + hash, so order matters: hashes 1 then 2
        // give 5, while 2 then 1 give 7.
        int h = 0;
        for (int i = 0; i < this.componentTypes.length; i++) {
            h *= 3;
            h += this.componentTypes[i].hashCode();
        }
        return super.hashCode() + h;
    }

    @Override
    public int size() {
        return this.componentTypes.length;
    }

    @Override
    public String toString() {
        String s = "SEQUENCE {";
        for (int i = 0; i < this.componentTypes.length; i++) {
            TypedIdentifier component = this.componentTypes[i];
            // A component with both flag bits set shows both DEFAULT and OPTIONAL.
            String suffix = "";
            if ((component.getFlags() & 0x1) != 0)
                suffix = MessageUtils.concat(suffix, " DEFAULT");
            if ((component.getFlags() & 0x2) != 0)
                suffix = MessageUtils.concat(suffix, " OPTIONAL");
            String type = component.getType().getDisplayName();
            if (i > 0)
                s = s + ",";
            s = s + "\n" + component.getIdentifier() + "\t" + type + suffix;
        }
        return super.toString() + s.replaceAll("\n", "\n\t") + "\n}";
    }
}
