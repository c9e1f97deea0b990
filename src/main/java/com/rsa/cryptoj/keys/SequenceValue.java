/*
 * Holds the component values of an ASN.1 SEQUENCE in field order and writes them in definite,
 * indefinite or DER form. Absent components stay as null slots at their field index, so lookups by
 * identifier or tag through the type land straight on array positions. The writers, hashCode and
 * toString skip the nulls, and no writer reorders the components.
 */
package com.rsa.cryptoj.keys;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class SequenceValue extends Asn1Value {
    private Asn1Value[] components;

    /**
     * Sums getEncodedLength() over the present components, skipping null ones; returns -1 as soon as
     * any component reports -1, so one such component makes the whole total -1. Example: values 3,
     * null and 5 give 8.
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

    SequenceValue(SequenceType type, Asn1Value[] components) {
        // The length is computed from the array given, and that same array is stored without being
        // copied.
        super(type, totalLength(components), true);
        this.components = components;
    }

    @Override
    public Asn1Value elementAt(int index) {
        if (index < 0 || index >= components.length) {
            throw new IllegalArgumentException("The index parameter is out of bounds: " + index + " (0<=index<" + components.length + ")");
        }
        return components[index];
    }

    @Override
    Asn1Value sameDefinition(AsnType otherType) {
        // The new value shares this value's component array under the other type.
        return new SequenceValue((SequenceType) otherType, components);
    }

    @Override
    public Asn1Value withName(String identifier) {
        // The type's getFieldIndex picks the slot, so an absent component yields null rather than
        // an exception.
        return components[type.getFieldIndex(identifier)];
    }

    @Override
    public Asn1Value withExplicitTag(int index) {
        // The argument is treated as a tag and mapped to a slot by the type's getFieldTag.
        return components[type.getFieldTag(index)];
    }

    @Override
    public int size() {
        return components.length;
    }

    @Override
    void encodeContent(CryptoSink output) {
        // The header gets the implicit tag and the stored total length, and then each present
        // component writes itself in definite form, in field order.
        output.putLong(type.getImplicitTag(), tagValue);
        for (int i = 0; i < components.length; i++) {
            Asn1Value component = components[i];
            if (component != null) {
                component.writeDefinite(output);
            }
        }
        output.reset();
    }

    @Override
    void writeIndefiniteContent(CryptoSink output) {
        // Passes -1 in place of the stored length, and each component is then written with
        // writeIndefinite.
        output.putLong(type.getImplicitTag(), -1);
        for (int i = 0; i < components.length; i++) {
            Asn1Value component = components[i];
            if (component != null) {
                component.writeIndefinite(output);
            }
        }
        output.reset();
    }

    @Override
    public boolean equals(Object o) {
        // An exact class match excludes subclasses, and Arrays.equals compares slot by slot, so
        // nulls must sit in the same places.
        return o == this || (o != null && o.getClass() == SequenceValue.class && Arrays.equals(((SequenceValue) o).components, components));
    }

    @Override
    void writeDerContent(CryptoSink output) {
        // DER also keeps field order; only the per-component writer differs from encodeContent.
        output.putLong(type.getImplicitTag(), tagValue);
        for (int i = 0; i < components.length; i++) {
            Asn1Value component = components[i];
            if (component != null) {
                component.writeDer(output);
            }
        }
        output.reset();
    }

    public List getComponents() {
        // A read-only view over the stored array, with nulls included.
        return Collections.unmodifiableList(Arrays.asList(components));
    }

    @Override
    public int hashCode() {
        // Each present component's hash is weighted by its index: hashes 7 and 9 at indexes 1 and
        // 2 give 7 + 18 = 25.
        int hash = 0;
        for (int i = 0; i < components.length; i++) {
            Asn1Value component = components[i];
            if (component != null) {
                int c = i;
                hash += c * component.hashCode();
            }
        }
        return hash;
    }

    @Override
    public String toString() {
        String ret = "{";
        boolean comma = false;
        for (int i = 0; i < components.length; i++) {
            if (components[i] != null) {
                if (comma) {
                    ret = new StringBuilder(String.valueOf(ret)).append(",").toString();
                } else {
                    comma = true;
                }
                // Each present component adds its universal tag, not its value, on its own line,
                // and the final replaceAll indents every line by a tab.
                ret = new StringBuilder(String.valueOf(ret)).append("\n").append(components[i].getUniversalTag()).toString();
            }
        }
        return new StringBuilder(String.valueOf(type.toString())).append(" ").append(ret.replaceAll("\n", "\n\t")).append("\n").append("}").toString();
    }
}
