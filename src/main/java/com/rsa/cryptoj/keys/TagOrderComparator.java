/*
 * Orders two SET component values by the tag number of their tag type, ascending; SetValue sorts
 * present components with it before writing indefinite-length content.
 */
package com.rsa.cryptoj.keys;

import java.util.Comparator;

class TagOrderComparator implements Comparator {
    final SetValue owner;

    TagOrderComparator(SetValue owner) {
        this.owner = owner;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        Asn1Value v1 = (Asn1Value) lhs;
        Asn1Value v2 = (Asn1Value) rhs;
        AsnType t1 = v1.getTagValue();
        AsnType t2 = v2.getTagValue();
        int i1 = t1.getTag();
        int i2 = t2.getTag();
        return i1 - i2;
    }
}
