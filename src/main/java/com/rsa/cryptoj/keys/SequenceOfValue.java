/*
 * Holds a SEQUENCE OF value as an ordered array of element values under its SequenceOfType. The
 * encoded length is worked out at construction from the elements' own lengths. The three content
 * writers, for definite, indefinite and DER output, each open the sequence on the CryptoSink,
 * write every element in order with the matching method, and then call reset.
 */
package com.rsa.cryptoj.keys;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import support.text.format.util.MessageUtils;

public class SequenceOfValue extends Asn1Value {
    private Asn1Value[] elements;

    SequenceOfValue(SequenceOfType type, Asn1Value[] values) {
        super(type, sumEncodedLengths(values), true);
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null)
                throw new Asn1Exception("A SEQUENCE OF component was null.");
        }
        this.elements = values;
    }

    /**
     * The sum is handed to Asn1Value as this value's length. A -1 from any element means that
     * element's length is unknown and makes the whole result -1: lengths 3 and 5 give 8, while 3
     * and -1 give -1.
     */
    private static long sumEncodedLengths(Asn1Value[] values) {
        long sum = 0L;
        for (int i = 0; i < values.length; i++) {
            long length = values[i].getEncodedLength();
            if (length == -1L)
                return -1L;
            sum += length;
        }
        return sum;
    }

    @Override
    public Asn1Value elementAt(int index) {
        if (index < 0 || index >= this.elements.length)
            throw new IllegalArgumentException(MessageUtils.concatNumber(MessageUtils.concatNumber("The index parameter is out of bounds: ", index, " (0<=index<"), this.elements.length, ")"));
        return this.elements[index];
    }

    @Override
    Asn1Value sameDefinition(AsnType t) {
        // Wraps the same element array under another type without re-encoding anything.
        return new SequenceOfValue((SequenceOfType) t, this.elements);
    }

    @Override
    public int size() {
        return this.elements.length;
    }

    @Override
    void encodeContent(CryptoSink encoder) {
        // Definite form passes this.tagValue with the implicit tag, where writeIndefiniteContent
        // passes -1; reset comes after the last element.
        encoder.putLong(this.type.getImplicitTag(), this.tagValue);
        for (int i = 0; i < this.elements.length; i++)
            this.elements[i].writeDefinite(encoder);
        encoder.reset();
    }

    @Override
    void writeIndefiniteContent(CryptoSink encoder) {
        // Uses -1 in place of tagValue, and each element is also written in indefinite form.
        encoder.putLong(this.type.getImplicitTag(), -1L);
        for (int i = 0; i < this.elements.length; i++)
            this.elements[i].writeIndefinite(encoder);
        encoder.reset();
    }

    @Override
    public boolean equals(Object object) {
        // Only an exact SequenceOfValue can match, and only the elements are compared, not the
        // type.
        return (object == this || (object != null && object.getClass() == SequenceOfValue.class && Arrays.equals(((SequenceOfValue) object).elements, this.elements)));
    }

    @Override
    void writeDerContent(CryptoSink encoder) {
        encoder.putLong(this.type.getImplicitTag(), this.tagValue);
        for (int i = 0; i < this.elements.length; i++)
            this.elements[i].writeDer(encoder);
        encoder.reset();
    }

    public List getComponents() {
        // A read-only list view over the elements array.
        return Collections.unmodifiableList(Arrays.asList(this.elements));
    }

    @Override
    public int hashCode() {
        // Sums each element's hash times its position, so the first element adds nothing: hashes 5
        // and 7 give 0*5 + 1*7 = 7. Arrays that are equal under equals give equal sums.
        int code = 0;
        for (int i = 0; i < this.elements.length; i++) {
            int elementCode = this.elements[i].hashCode();
            code += elementCode * i;
        }
        return code;
    }

    @Override
    public String toString() {
        // Each element gets its own line showing its getUniversalTag() text, with commas between
        // them. Replacing every newline with newline-tab indents those lines under the type name.
        String s = "{";
        boolean first = false;
        for (int i = 0; i < this.elements.length; i++) {
            if (this.elements[i] == null)
                continue;
            if (first) {
                s = s + ",";
            } else {
                first = true;
            }
            s = s + "\n" + this.elements[i].getUniversalTag();
        }
        return this.type.toString() + " " + s.replaceAll("\n", "\n\t") + "\n}";
    }
}
