/*
 * Describes an ASN.1 SET OF whose elements all share one component type, under universal tag 17. A
 * Collection or Object array becomes a SetOfValue by converting each element through the component
 * type. Constructed BER content is decoded element by element until the stream reports no more,
 * and the list is then routed back through fromObject. Lookups by identifier throw, and the
 * component type is the single field, at index 0.
 */
package com.rsa.cryptoj.keys;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class SetOfType extends AsnType {
    private final AsnType componentType;

    /**
     * A null component type is rejected here, so later methods can use it without checking.
     */
    private SetOfType(int explicitTag, int implicitTag, String name, AsnType componentType) {
        super(explicitTag, implicitTag, 17, name);
        if (componentType == null) {
            throw new IllegalArgumentException("The componentType parameter is null.");
        }
        this.componentType = componentType;
    }

    public SetOfType(AsnType componentType) {
        // The explicit tag is -1 and the implicit tag is 17, with no name.
        this(-1, 17, null, componentType);
    }

    @Override
    AsnType copyWithTags(int explicitTag, int implicitTag, String name) {
        // Only the tags and name change; the component type carries over.
        return new SetOfType(explicitTag, implicitTag, name, componentType);
    }

    @Override
    Asn1Value fromObject(Object object) {
        Collection values;
        Asn1Value[] components;
        // Input that is neither a Collection nor an Object array goes to the superclass
        // conversion.
        if (object == null || !(object instanceof Collection)) {
            if (object == null || !(object instanceof Object[])) {
                return super.fromObject(object);
            }
            values = Arrays.asList((Object[]) object);
        } else {
            values = (Collection) object;
        }
        // The iterator is advanced exactly size() times, and every element, null included, is
        // handed to componentType.fromObject; any null result makes the SetOfValue constructor
        // throw.
        components = new Asn1Value[values.size()];
        Iterator valueIter = values.iterator();
        for (int i = 0; i < components.length; i++) {
            components[i] = componentType.fromObject(valueIter.next());
        }
        return new SetOfValue(this, components);
    }

    @Override
    boolean sameDefinition(AsnType otherType) {
        if (!super.sameDefinition(otherType)) {
            return false;
        }
        // Component types must match as well, compared recursively.
        return componentType.sameDefinition(((SetOfType) otherType).componentType);
    }

    @Override
    public int getFieldIndex(String identifier) {
        throw new Asn1Exception("Cannot get component type index by identifier for a SET OF.");
    }

    @Override
    Asn1Value decodeContent(BerInputStream stream) throws IOException {
        if (stream.isConstructed()) {
            List<Asn1Value> components = new ArrayList();
            while (stream.nextValue()) {
                // Elements are kept in stream order; decoding does no sorting.
                components.add(componentType.decode(stream));
            }
            return fromObject(components);
        }
        throw new Asn1Exception("Expected constructed, was primitive.");
    }

    @Override
    public int getFieldTag(int tag) {
        // Only the component type's own tag maps to field 0, and any other tag throws.
        if (tag == componentType.getTag()) {
            return 0;
        }
        throw new Asn1Exception(new StringBuilder("tag not found: ").append(Asn1Util.tagToString(tag)).toString());
    }

    @Override
    public AsnType elementAt(int index) {
        // Only index 0 is valid.
        if (index >= 0 && index < 1) {
            return componentType;
        }
        throw new IllegalArgumentException("The index parameter is out of bounds: " + index + " (0<=index<1)");
    }

    @Override
    public boolean equals(Object otherObj) {
        return super.equals(otherObj) && (otherObj instanceof SetOfType) && componentType.equals(((SetOfType) otherObj).componentType);
    }

    @Override
    public String getElementName(int index) {
        throw new Asn1Exception("Cannot get component identifier for a SET OF.");
    }

    @Override
    public boolean isConstructed() {
        return true;
    }

    @Override
    public int hashCode() {
        return super.hashCode() + componentType.hashCode();
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public String toString() {
        return new StringBuilder(String.valueOf(super.toString())).append("SET OF ").append(componentType.getDisplayName()).toString();
    }
}
