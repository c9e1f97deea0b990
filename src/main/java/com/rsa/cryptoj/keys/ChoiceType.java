/*
 * Models an ASN.1 CHOICE: a fixed, ordered list of named alternatives, each with its own type. The
 * constructor validates the alternatives and builds two lookup tables, one from identifier to
 * position and one from tag to position. Decoding peeks at the next value's tag, maps it through
 * the tag table to one alternative, and lets that alternative's type decode the stream. If an
 * explicit tag is set, it wraps that step. A nested untagged CHOICE adds all of its own tags to
 * the outer table. Implicit tags are refused, since a CHOICE has no single tag of its own to
 * replace.
 */
package com.rsa.cryptoj.keys;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ChoiceType extends AsnType {

    /**
     * Identifier to Integer position, filled in constructor order; a repeated identifier makes
     * construction fail, so each identifier maps to exactly one position.
     */
    private final Map indexByIdentifier= new HashMap();
    /**
     * Tag to Integer position of the alternative that the tag selects. Several tags can share one
     * position. For example, if component 2 is an untagged CHOICE whose alternatives carry tags A
     * and B, both A and B map to 2.
     */
    private final Map indexByTag= new HashMap();
    /**
     * Private copy of the caller's array; position i here matches the positions stored in both
     * maps.
     */
    private final TypedIdentifier[] components;

    /**
     * Builds an untagged, unnamed CHOICE; tagged or named variants are produced by copyWithTags
     * through the private constructor.
     */
    public ChoiceType(TypedIdentifier[] componentTypes) {
        this(-1, null, componentTypes);
    }

    private ChoiceType(int explicitTag, String typeName,
            TypedIdentifier[] componentTypes) {
        super(explicitTag, -1, -1, typeName);

        if (componentTypes == null) {
            throw new IllegalArgumentException(
            "The componentTypes parameter is null.");
        }

        for (int i= 0; i < componentTypes.length; i++) {
            TypedIdentifier componentType= componentTypes[i];
            if (componentType == null) {
                throw new IllegalArgumentException(
                "The componentTypes parameter contains a null element.");
            }

            // CHOICE alternatives cannot be DEFAULT or OPTIONAL, so any flag set on a component
            // rejects the whole definition.
            if (componentType.hasFlags()) {
                throw new Asn1Exception("CHOICE component is marked DEFAULT or OPTIONAL: " + componentType.getIdentifier());
            }

            Integer position= i;
            // Map.put returns the earlier position when the identifier was already present. A
            // non-null result therefore means a duplicate; the message names both positions, e.g.
            // "(0, 3)".
            Object oldValue= indexByIdentifier.put(componentType.getIdentifier(), position);
            if (oldValue != null) {
                throw new Asn1Exception("Two component types have the same " +
                    "identifier: " + componentType.getIdentifier() + " (" + oldValue + ", " + i + ")");
            }

            AsnType t = componentType.getType();

            int tag = t.getTag();
            // A tag of -1 means the component has no tag of its own; otherwise the tag must not
            // already be claimed by an earlier component.
            if( tag != -1 ) {
                Integer key = tag;
                // The check runs before put, so on a clash the earlier component's entry is left
                // in place when the exception is thrown.
                if (this.indexByTag.containsKey(key)) {
                    throw new Asn1Exception("Two CHOICE components have the same tag: "
                            + Asn1Util.tagToString(tag));
                }
                this.indexByTag.put(key, position);

            } else if( t instanceof ChoiceType ) {
                ChoiceType tt = (ChoiceType)t;
                Iterator it = tt.indexByTag.keySet().iterator();
                while(it.hasNext()) {
                    Integer key = (Integer)it.next();
                    if (this.indexByTag.containsKey(key)) {
                        throw new Asn1Exception("Two CHOICE components have the same tag (sub-CHOICE): "
                                + Asn1Util.tagToString( key.intValue() ));
                    }
                    this.indexByTag.put(key, position);
                }
            }
        }

        // The array is cloned so later changes to the caller's array cannot alter this type. The
        // TypedIdentifier elements themselves are shared.
        components = (TypedIdentifier[])componentTypes.clone();
    }

    @Override
    AsnType copyWithTags(int explicitTag, int implicitTag, String typeName) {
        // An implicit tag would replace the tag that picks the alternative, so only an explicit
        // tag (or -1) is accepted.
        if (implicitTag != -1) {
            throw new Asn1Exception("Attempt to apply an implicit tag to a " +
            "ChoiceType.");
        }
        // Builds a fresh instance from the same components, so both lookup maps and all validation
        // are redone for the copy.
        return new ChoiceType(explicitTag, typeName, components);
    }

    @Override
    public Asn1Value decode(BerInputStream istream) throws IOException {
        // With an explicit tag, the outer identifier must equal that tag, and nextValue must yield
        // one inner value to decode. After that, nextValue must yield nothing more; an inner value
        // that is missing or extra is reported as invalid BER.
        if (hasExplicitTag()) {
            if (istream.getIdentifier() != getExplicitTag()) {
                throw new Asn1Exception("Unexpected explicit tag");
            }
            if (!istream.nextValue()) {
                throw new Asn1Exception("Invalid BER encoding");
            }
            Asn1Value contentValue= decodeContent(istream);
            // The chosen alternative's value is re-labelled with this CHOICE's explicit tag, so
            // callers see the outer tag on the result.
            Asn1Value result= contentValue.withTag(getExplicitTag());
            if (istream.nextValue()) {
                throw new Asn1Exception("Invalid BER encoding");
            }
            return result;
        } else {
            return decodeContent(istream);
        }
    }

    @Override
    boolean matchesTag(int tag) {
        // An explicit tag hides the alternatives, so only that tag matches. Without one, the
        // CHOICE matches whatever any alternative matches.
        if (hasExplicitTag()) {
            return tag == getExplicitTag();
        } else {
            for (int i= 0; i < components.length; i++) {
                AsnType component= components[i].getType();
                if (component.matchesTag(tag)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    boolean sameDefinition(AsnType t) {
        // Fast path: the superclass agrees, and both lists have the same length with identical
        // identifiers, equivalent types and equal flags at every position, in order.
        if (super.sameDefinition(t)) {
            ChoiceType that= (ChoiceType) t;
            if (that.components.length == components.length) {
                boolean same= true;
                for (int i= 0; i < components.length; i++) {
                    TypedIdentifier thisComponent= components[i];
                    TypedIdentifier thatComponent= that.components[i];
                    if (!(thisComponent.getIdentifier().equals(thatComponent.getIdentifier())
                            && thisComponent.getType().sameDefinition(thatComponent.getType())
                            && thisComponent.getFlags() == thatComponent.getFlags())) {
                        same= false;
                        break;
                    }
                }
                if (same) {
                    return true;
                }
            }
        }
        // for the rest we need to know the actual CHOICE that will be encoded or decoded.
        for (int i= 0; i < components.length; i++) {
            AsnType ti= components[i].getType();
            if (hasExplicitTag()) {
                ti= ti.withExplicitTag(getExplicitTag());
            }
            if (ti.sameDefinition(t)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getFieldIndex(String identifier) {
        // Returns the declaration position of the named alternative; an unknown identifier throws
        // rather than returning a sentinel.
        Integer i= (Integer) indexByIdentifier.get(identifier);
        if (i == null) {
            throw new Asn1Exception("identifier not found: " + identifier);
        }
        return i.intValue();
    }

    @Override
    Asn1Value decodeImplicit(BerInputStream istream)
                                     throws IOException {
        // An implicit tag can never be set on this type, so implicit decoding is the same as
        // decoding the content.
        return decodeContent(istream);
    }

    @Override
    Asn1Value decodeContent(BerInputStream istream)
                                     throws IOException {
        // The current identifier selects the alternative. An unknown tag throws in getFieldTag,
        // and the alternative then decodes the same value itself, including its own tag.
        int valueTag= istream.getIdentifier();
        int componentIndex= getFieldTag(valueTag);
        AsnType componentType= elementAt(componentIndex);
        return componentType.decode(istream);
    }

    @Override
    public int getFieldTag(int tag) {
        // Despite the name, this maps a tag to a component position, not a position to a tag.
        Integer index= (Integer) indexByTag.get(tag);
        if (index == null) {
            throw new Asn1Exception("tag not found: " + Asn1Util.tagToString(tag));
        }
        return index.intValue();
    }

    @Override
    public AsnType elementAt(int index) {
        // Out-of-range indices throw IllegalArgumentException here, whereas getElementName and
        // getComponent throw Asn1Exception for the same condition.
        if (index < 0 || index >= components.length) {
            throw new IllegalArgumentException("The index parameter is out of " +
            "bounds: " + index + " (0<=index<" + components.length + ")");
        }
        return components[index].getType();
    }

    @Override
    public int hashCode() {
        int defHashCode = 0;
        for (int i= 0; i < components.length; i++) {
            // Order-sensitive accumulation in base 3. For example, component hashes 5 then 7 give
            // (0*3+5)*3+7 = 22, while 7 then 5 give 26.
            defHashCode= defHashCode * 3 + components[i].hashCode();
        }
        return super.hashCode() + defHashCode;
    }

    @Override
    public boolean equals(Object thatObject) {
        if (super.equals(thatObject) && thatObject instanceof ChoiceType) {
            ChoiceType that= (ChoiceType) thatObject;
            if (this.components.length != that.components.length) {
                return false;
            }
            for (int i= 0; i < components.length; i++) {
                if (!this.components[i]
                    .equals(that.components[i])) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        String result= "CHOICE {";
        for (int i= 0; i < components.length; i++) {
            TypedIdentifier component= components[i];
            String componentTypeName= component.getType().getTypeName();
            // Falls back to the component type's full toString when it has no type name, so nested
            // anonymous types print inline.
            if (componentTypeName == null) {
                componentTypeName= component.getType().toString();
            }
            if (i > 0) {
                result+= ",";
            }
            result+= "\n" + component.getIdentifier() + "\t" + componentTypeName;
        }
        // replaceAll indents every line of the listing, including lines from nested toString
        // output, by one tab before the closing brace.
        return super.toString() + result.replaceAll("\n", "\n\t") + "\n}";
    }

    @Override
    public int size() {
        return components.length;
    }

    @Override
    public String getElementName(int index) {
        if (index < 0 || index >= components.length) {
            throw new Asn1Exception("The index parameter is out of " +
            "bounds: " + index + " (0<=index<" + components.length + ")");
        }
        return components[index].getIdentifier();
    }

    public TypedIdentifier getComponent(int index) {
        if (index < 0 || index >= components.length) {
            throw new Asn1Exception("The index parameter is out of " +
            "bounds: " + index + " (0<=index<" + components.length + ")");
        }
        return components[index];
    }

    @Override
    public boolean isConstructed() {
        // A CHOICE is always reported as constructed, whichever alternative is chosen.
        return true;
    }

}
