/*
 * Holds the elements of an ASN.1 SET OF and writes them in three forms that differ in order.
 * Definite encoding keeps array order, indefinite encoding sorts by full encoding bytes, and DER
 * sorts by encoded length and then by bytes. The sorts run over an array of boxed indexes, so the
 * components array itself is never reordered. Equality and getComponents treat the elements as a
 * set, ignoring order and repeats.
 */
package com.rsa.cryptoj.keys;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class SetOfValue extends Asn1Value {
    /**
     * Package-visible because the comparators read it by index; the constructor guarantees it
     * holds no nulls.
     */
    Asn1Value[] components;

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

    SetOfValue(SetOfType type, Asn1Value[] components) {
        // Null entries are rejected here, so the writers and hashCode dereference every element
        // without checking.
        super(type, totalLength(components), true);
        int i = 0;
        while (i < components.length) {
            if (components[i] != null) {
                i++;
            } else {
                throw new Asn1Exception("A SET OF component was null.");
            }
        }
        // The array is stored as given, and sameDefinition shares it with the new value.
        this.components = components;
    }

    private static Integer[] indexArray(int size) {
        // Size 3 gives [0, 1, 2]; the comparators receive these Integers and look up components by
        // them.
        Integer[] indexes = new Integer[size];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = Integer.valueOf(i);
        }
        return indexes;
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
        return new SetOfValue((SetOfType) otherType, components);
    }

    @Override
    public int size() {
        return components.length;
    }

    @Override
    void encodeContent(CryptoSink output) {
        // Definite form writes elements in array order with the stored total length.
        output.putLong(type.getImplicitTag(), tagValue);
        for (int i = 0; i < components.length; i++) {
            components[i].writeDefinite(output);
        }
        output.reset();
    }

    @Override
    void writeIndefiniteContent(CryptoSink output) {
        // components are written in the order of their encodings
        Integer[] sortedIndexes = indexArray(components.length);
        // A fresh comparator per call keeps its encoding cache to this one sort.
        Arrays.sort(sortedIndexes, new EncodingComparator(this));
        output.putLong(type.getImplicitTag(), -1);
        for (Integer intValue : sortedIndexes) {
            components[intValue.intValue()].writeIndefinite(output);
        }
        output.reset();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null || o.getClass() != SetOfValue.class) {
            return false;
        }
        // Comparing HashSets ignores order and repeats, so {a, a, b} equals {b, a}.
        return new HashSet(Arrays.asList(components)).equals(new HashSet(Arrays.asList(((SetOfValue) o).components)));
    }

    @Override
    void writeDerContent(CryptoSink output) {
        Integer[] sortedIndexes = indexArray(components.length);
        // Shorter encodings come first and equal lengths are ordered by unsigned bytes, so lengths
        // 5, 3 and 3 put the two 3-byte elements first, ordered by their bytes, then the 5-byte
        // one.
        Arrays.sort(sortedIndexes, new LengthFirstComparator(this));
        output.putLong(type.getImplicitTag(), tagValue);
        for (Integer intValue : sortedIndexes) {
            components[intValue.intValue()].writeDer(output);
        }
        output.reset();
    }

    public Set getComponents() {
        // Duplicates collapse, so the set may hold fewer entries than size() reports.
        return Collections.unmodifiableSet(new HashSet(Arrays.asList(components)));
    }

    @Override
    public int hashCode() {
        // Summing makes the result independent of element order.
        int hash = 0;
        for (Asn1Value hashCode : components) {
            hash += hashCode.hashCode();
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
                // Lists universal tags, one per line, which the final replaceAll indents by a tab.
                ret = new StringBuilder(String.valueOf(ret)).append("\n").append(components[i].getUniversalTag()).toString();
            }
        }
        return new StringBuilder(String.valueOf(type.toString())).append(" ").append(ret.replaceAll("\n", "\n\t")).append("\n").append("}").toString();
    }
}
