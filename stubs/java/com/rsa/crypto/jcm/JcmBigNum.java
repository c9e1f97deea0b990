// Part of the stand-in for the separately shipped Java crypto module (JCM 6.25): a BigNum held as a BigInteger.
package com.rsa.crypto.jcm;

import com.rsa.crypto.BigNum;

import java.math.BigInteger;

final class JcmBigNum implements BigNum {
    final BigInteger value;

    JcmBigNum(BigInteger value) {
        this.value = value;
    }

    static JcmBigNum of(BigInteger value) {
        return value == null ? null : new JcmBigNum(value);
    }

    static BigInteger big(BigNum n) {
        return n == null ? null : n instanceof JcmBigNum ? ((JcmBigNum) n).value : new BigInteger(1, n.toOctetString());
    }

    public byte[] toOctetString() {
        byte[] b = value.toByteArray();
        if (b.length > 1 && b[0] == 0) {
            byte[] t = new byte[b.length - 1];
            System.arraycopy(b, 1, t, 0, t.length);
            return t;
        }
        return b;
    }

    public int getBitLength() {
        return value.bitLength();
    }

    public boolean equals(Object o) {
        return o instanceof JcmBigNum && ((JcmBigNum) o).value.equals(value);
    }

    public int hashCode() {
        return value.hashCode();
    }
}
