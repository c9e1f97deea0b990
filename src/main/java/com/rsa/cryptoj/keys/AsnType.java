package com.rsa.cryptoj.keys;

import java.io.IOException;

/**
 * Base ASN.1 type definition. A tag value of -1 means absent, and tag holds the explicit tag if
 * present, otherwise the implicit tag.
 */
public abstract class AsnType  {

    AsnType(int explicitTag, int implicitTag, int universalTag, String displayName) {
        this.explicitTag = explicitTag;
        this.implicitTag = implicitTag;
        this.universalTag = universalTag;
        this.tag = explicitTag == -1 ? this.implicitTag : this.explicitTag;

        this.typeName = displayName;

        // The universal tag must be of universal class (class 0), so a context or application tag
        // is rejected here.
        if (universalTag != -1) {
            if (Asn1Util.tagClassOf(universalTag) != 0) {
                throw new IllegalArgumentException("universalTag parameter is not universal class: " +
                        Asn1Util.describeTag(universalTag));
            }
        }
    }

    public final int getTag() {
        return tag;
    }

    /**
     * Only the name changes. The explicit and implicit tags are carried over unchanged.
     */
    public final AsnType withName(String newDisplayName) {
        return copyWithTags(explicitTag, implicitTag, newDisplayName);
    }

    /**
     * An explicit tag wraps exactly one inner value. Having no inner value, or having one after
     * it, is rejected as invalid BER.
     */
    public Asn1Value decode(BerInputStream in) throws IOException {
        if (hasExplicitTag()) {
            if (in.getIdentifier() != explicitTag) {
                throw new Asn1Exception("Unexpected explicit tag");
            }

            if (!in.nextValue()) {
                throw new Asn1Exception("Invalid BER encoding");
            }

            Asn1Value value = decodeImplicit(in);

            if (in.nextValue()) {
                throw new Asn1Exception("Invalid BER encoding");
            }
            return value;

        } else {
            return decodeImplicit(in);
        }
    }

    /**
     * Creates a new instance of this type given the value as an object.
     */
    Asn1Value fromObject(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("The content parameter is null.");
        }
        // Only an existing Asn1Value whose tag matches is accepted. Subclasses override this to
        // convert other objects.
        if (value instanceof Asn1Value) {
            Asn1Value constructedValue = (Asn1Value) value;
            if (matchesTag(constructedValue.getTagValue().getTag())) {
                return constructedValue;
            }
            throw new Asn1Exception("Value is of incorrect type. (expected: " + this + ", was: " +
                    constructedValue.getTagValue() + ")");
        }

        throw new Asn1Exception("Cannot construct a Value of type " + this + " from an object of class: " + value.getClass());
    }

    /**
     * Creates a new instance of this primitive type given BER encoded bits.
     */
    Asn1Value fromPrimitiveBytes(byte[] bytes) {
        // by default we throw an exception, since this type is not primitive
        throw new Asn1Exception("Expecting primitive type but was constructed.");
    }

    /**
     * Returns whether this type matches the given tag value.
     * <p/>
     * The default implementation just checks for equality with the tag of this type.
     *
     * @param value The tag value to test.
     * @return true if this type covers this tag value, else false.
     */
    boolean matchesTag(int value) {
        return value == tag;
    }

    abstract AsnType copyWithTags(int newExplicitTag, int newImplicitTag, String newDisplayName);

    /**
     * The display name is ignored, so renamed copies are still the same definition.
     */
    boolean sameDefinition(AsnType other) {
        return other.getClass() == getClass() &&
                explicitTag == other.explicitTag &&
                implicitTag == other.implicitTag &&
                universalTag == other.universalTag;
    }

    public int getTagValue() {
        return tag;
    }

    public int getFieldIndex(String fieldName) {
        throw new Asn1Exception("Not a container type.");
    }

    /**
     * Explicit tags cannot be nested. Passing -1 always succeeds and removes the explicit tag.
     */
    public final AsnType withExplicitTag(int explicitTag) {
        if (explicitTag == -1 || !(hasExplicitTag())) {
            return copyWithTags(explicitTag, implicitTag, null);
        }
        throw new Asn1Exception("Attempt to apply an explicit tag to a type which already has an explicit tag: " + this);
    }

    Asn1Value decodeImplicit(BerInputStream in) throws IOException {
        // The decoded identifier is compared with implicitTag, although the error message reports
        // getTag().
        if (in.getIdentifier() != implicitTag) {
            throw new Asn1Exception("Implicit tag does not match expected, (expected " + getTag() + ", was " + in.getIdentifier());
        }

        Asn1Value value = decodeContent(in);
        return value;
    }

    abstract Asn1Value decodeContent(BerInputStream in) throws IOException;

    public final int getExplicitTag() {
        return explicitTag;
    }

    /**
     * Replaces whichever tag is outermost: the explicit tag if there is one, otherwise the
     * implicit tag.
     */
    public final AsnType withTag(int newTag) {
        if (explicitTag != -1) {
            return copyWithTags(newTag, implicitTag, null);
        } else {
            return copyWithTags(-1, newTag, null);
        }
    }

    public int getFieldTag(int index) {
        throw new Asn1Exception("Not a container type.");
    }

    public final boolean hasExplicitTag() {
        return explicitTag != -1;
    }

    public final int getImplicitTag() {
        return implicitTag;
    }

    public AsnType elementAt(int index) {
        throw new Asn1Exception("Not a container type.");
    }

    /**
     * Like sameDefinition, this ignores typeName, so hashCode also leaves the name out.
     */
    @Override public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        AsnType like = (AsnType) obj;
        return explicitTag == like.explicitTag &&
                implicitTag == like.implicitTag &&
                universalTag == like.universalTag;
    }

    public final int getUniversalTag() {
        return universalTag;
    }

    public String getElementName(int index) {
        throw new Asn1Exception("Not a container type.");
    }

    public final String getTypeName() { return typeName; };

    public boolean isConstructed() {
        return false;
    }

    @Override
    public int hashCode() {
        return explicitTag * 17 + implicitTag * 7 + universalTag;
    }

    public int size() {
        throw new Asn1Exception("Not a container type.");
    }

    /**
     * Returns a displayable name by which this ASN type can be referred (for error messages etc.)
     * This is the type name if one is set, otherwise the type definition as provided by toString().
     */
    public String getDisplayName() {
        return typeName != null ? typeName : toString();
    }


    /**
     * Returns the string representation of this type, which may be used as human-readable output and is not
     * guaranteed to be suitable for being parsed.
     */
    public String toString() {
        String tagPrefix = "";
        if (hasExplicitTag()) {
            tagPrefix = Asn1Util.describeTag(explicitTag) + " EXPLICIT ";
        }
        // The implicit tag is shown only when it differs from the universal tag. An untagged type
        // prints as "".
        if (implicitTag != universalTag) {
            tagPrefix += Asn1Util.describeTag(implicitTag) + " IMPLICIT ";
        }
        return tagPrefix;

    }

    private final int universalTag;
    private final int explicitTag;
    private final int implicitTag;
    private final String typeName;

    /**
     * The actual tag value - the explicit tag if there is one, otherwise the implicit tag.
     * Compared with when decoding a value.
     */
    private final int tag;
}
