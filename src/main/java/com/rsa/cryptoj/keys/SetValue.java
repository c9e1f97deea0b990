/*
 * Holds the component values of an ASN.1 SET in its SetType's component order, with null slots for
 * absent components, and looks them up by identifier or tag through the type's maps. Definite
 * encoding writes present components in slot order. Indefinite and DER encoding first copy the
 * present components into a compact array and sort it by each component's tag, so the stored array
 * is never reordered.
 */
package com.rsa.cryptoj.keys;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SetValue extends Asn1Value {
    private Asn1Value[] components;

    // copies the present (non-null) components into a new array
    private static Asn1Value[] compact(Asn1Value[] uncompactComponents) {
        // A first counting pass sizes the result so it has no null slots, so [a, null, b] becomes
        // [a, b].
        Asn1Value[] components = new Asn1Value[countPresent(uncompactComponents)];
        int outIndex = 0;
        for (int i = 0; i < uncompactComponents.length; i++) {
            Asn1Value c = uncompactComponents[i];
            if (c != null) {
                int outIndex2 = outIndex + 1;
                components[outIndex] = c;
                outIndex = outIndex2;
            }
        }
        // Holds only if the input doesn't change between counting and copying, and is checked only
        // when assertions are enabled.
        assert outIndex == components.length;
        return components;
    }

    private static int countPresent(Asn1Value[] components) {
        int ret = 0;
        for (int i = 0; i < components.length; i++) {
            if (components[i] != null) {
                ret++;
            }
        }
        return ret;
    }

    /**
     * Sums present components only, and the first -1 length ends the sum with -1, so 4, null and 6
     * give 10.
     */
    private static long totalLength(Asn1Value[] components) {
        long ret = 0;
        for (int i = 0; i < components.length; i++) {
            Asn1Value component = components[i];
            if (component != null) {
                long length = component.getEncodedLength();
                if (length == -1) {
                    return -1;
                }
                ret += length;
            }
        }
        return ret;
    }

    SetValue(SetType type, Asn1Value[] components) {
        // The stored array keeps its nulls; only the sorting writers compact it.
        super(type, totalLength(components), true);
        this.components = components;
    }

    @Override
    public Asn1Value elementAt(int index) {
        if (index < 0 || index >= this.components.length) {
            throw new IllegalArgumentException("The index parameter is out of bounds: " + index + " (0<=index<" + this.components.length + ")");
        }
        return this.components[index];
    }

    @Override
    Asn1Value sameDefinition(AsnType otherType) {
        // The new value shares this value's array under the other type.
        return new SetValue((SetType) otherType, this.components);
    }

    @Override
    public Asn1Value withName(String identifier) {
        // Returns null for an absent component, and an unknown identifier throws from
        // getFieldIndex.
        return this.components[this.type.getFieldIndex(identifier)];
    }

    @Override
    public Asn1Value withExplicitTag(int index) {
        // The argument is a tag that SetType.getFieldTag maps to a slot, and an unregistered tag
        // throws.
        return this.components[this.type.getFieldTag(index)];
    }

    @Override
    public int size() {
        return this.components.length;
    }

    @Override
    void encodeContent(CryptoSink output) {
        // Definite form keeps component order and skips absent slots.
        output.putLong(this.type.getImplicitTag(), this.tagValue);
        for (int i = 0; i < this.components.length; i++) {
            Asn1Value component = this.components[i];
            if (component != null) {
                component.writeDefinite(output);
            }
        }
        output.reset();
    }

    @Override
    void writeIndefiniteContent(CryptoSink output) {
        // Sorting a compacted copy keeps nulls away from the comparator, which dereferences both
        // values.
        Asn1Value[] sorted = compact(this.components);
        Arrays.sort(sorted, new TagOrderComparator(this));
        output.putLong(this.type.getImplicitTag(), -1);
        for (int i = 0; i < sorted.length; i++) {
            Asn1Value component = sorted[i];
            if (component != null) {
                component.writeIndefinite(output);
            }
        }
        output.reset();
    }

    @Override
    public boolean equals(Object o) {
        // Comparison is slot by slot, so null positions matter, and the exact class match excludes
        // subclasses.
        return o == this || (o != null && o.getClass() == SetValue.class && Arrays.equals(((SetValue) o).components, this.components));
    }

    @Override
    void writeDerContent(CryptoSink output) {
        Asn1Value[] sorted = compact(this.components);
        // Same ascending-tag order as the indefinite path, through a separate comparator.
        Arrays.sort(sorted, new CanonicalTagComparator(this));
        output.putLong(this.type.getImplicitTag(), this.tagValue);
        for (int i = 0; i < sorted.length; i++) {
            Asn1Value component = sorted[i];
            if (component != null) {
                component.writeDer(output);
            }
        }
        output.reset();
    }

    public Set getComponents() {
        // Null from an absent slot is included in the set, and equal components collapse into one
        // entry.
        return Collections.unmodifiableSet(new HashSet(Arrays.asList(this.components)));
    }

    @Override
    public int hashCode() {
        // Summing only present components makes the result independent of their order.
        int hash = 0;
        for (int i = 0; i < this.components.length; i++) {
            Asn1Value component = this.components[i];
            if (component != null) {
                hash += component.hashCode();
            }
        }
        return hash;
    }

    @Override
    public String toString() {
        String ret = "{";
        boolean comma = false;
        for (int i = 0; i < this.components.length; i++) {
            if (this.components[i] != null) {
                if (comma) {
                    ret = new StringBuilder(String.valueOf(ret)).append(",").toString();
                } else {
                    comma = true;
                }
                // Each present component adds its universal tag on its own line, indented by the
                // final replaceAll.
                ret = new StringBuilder(String.valueOf(ret)).append("\n").append(this.components[i].getUniversalTag()).toString();
            }
        }
        return new StringBuilder(String.valueOf(this.type.toString())).append(" ").append(ret.replaceAll("\n", "\n\t")).append("\n").append("}").toString();
    }
}
