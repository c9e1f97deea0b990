// Part of the stand-in for the separately shipped Java crypto module (JCM 6.25): domain parameter objects, each able
// to give the JDK's parameter spec.
package com.rsa.crypto.jcm;

import com.rsa.crypto.BigNum;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.DSAParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.ECPoint;
import com.rsa.crypto.PQGParams;

import java.math.BigInteger;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.EllipticCurve;
import java.util.Arrays;

/**
 * Holds domain parameters as BigIntegers or as a JDK ECParameterSpec, and converts them to the
 * module's BigNum and ECPoint forms anew on each getter call. PQG is the shared base. DSA adds a
 * digest name; DH adds a maximum exponent length, and its getJ always returns null. Generated
 * seeds are handed out uncopied. PQG equality ignores seed and counter, and EC equality ignores
 * names and seeds. EC rebuilds its base point with coordinates left-padded to the field's byte
 * length and encodes it as 04 || x || y. explicitCurve reads unsigned big-endian bytes and puts
 * binary-field mid terms highest first.
 */
final class JcmParams {
    private JcmParams() {
    }

    static class PQG implements PQGParams {
        final BigInteger p, q, g;

        PQG(BigInteger p, BigInteger q, BigInteger g) {
            this.p = p;
            this.q = q;
            this.g = g;
        }

        public BigNum getP() {
            return JcmBigNum.of(p);
        }

        public BigNum getQ() {
            return JcmBigNum.of(q);
        }

        public BigNum getG() {
            return JcmBigNum.of(g);
        }

        public boolean equals(Object o) {
            if (!(o instanceof PQG) || o.getClass() != getClass())
                return false;
            PQG other = (PQG) o;
            return p.equals(other.p) && g.equals(other.g) && (q == null ? other.q == null : q.equals(other.q));
        }

        public int hashCode() {
            return p.hashCode() ^ g.hashCode();
        }
    }

    /** DSA or DH parameters with the seed and counter of their generation. */
    abstract static class Generated extends PQG {
        final byte[] seed;
        final int counter;

        Generated(BigInteger p, BigInteger q, BigInteger g, byte[] seed, int counter) {
            super(p, q, g);
            this.seed = seed;
            this.counter = counter;
        }

        public byte[] getSeed() {
            return seed;
        }

        public int getCounter() {
            return counter;
        }
    }

    static final class DSA extends Generated implements DSAParams {
        final String digest;

        DSA(BigInteger p, BigInteger q, BigInteger g, byte[] seed, int counter, String digest) {
            super(p, q, g, seed, counter);
            this.digest = digest;
        }

        public String getDigest() {
            return digest;
        }
    }

    static final class DH extends Generated implements DHParams {
        final int maxExponentLen;

        DH(BigInteger p, BigInteger g, BigInteger q, byte[] seed, int counter, int maxExponentLen) {
            super(p, q, g, seed, counter);
            this.maxExponentLen = maxExponentLen;
        }

        public BigNum getJ() {
            return null;
        }

        public int getMaxExponentLen() {
            return maxExponentLen;
        }
    }

    static final class Point implements ECPoint {
        private final byte[] x, y;

        Point(byte[] x, byte[] y) {
            this.x = x;
            this.y = y;
        }

        Point(java.security.spec.ECPoint w, int fieldSize) {
            int len = (fieldSize + 7) / 8;
            this.x = fixed(w.getAffineX(), len);
            this.y = fixed(w.getAffineY(), len);
        }

        public byte[] getX() {
            return x.clone();
        }

        public byte[] getY() {
            return y.clone();
        }

        public byte[] getEncoded() {
            byte[] out = new byte[1 + x.length + y.length];
            out[0] = 4;
            System.arraycopy(x, 0, out, 1, x.length);
            System.arraycopy(y, 0, out, 1 + x.length, y.length);
            return out;
        }
    }

    static byte[] fixed(BigInteger v, int len) {
        byte[] b = new JcmBigNum(v).toOctetString();
        if (b.length >= len)
            return b;
        byte[] out = new byte[len];
        System.arraycopy(b, 0, out, len - b.length, b.length);
        return out;
    }

    static final class EC implements ECParams {
        final ECParameterSpec spec;
        final String curveName;
        private String digest;
        private byte[] baseSeed;
        private String baseDigest;

        EC(ECParameterSpec spec, String curveName) {
            this.spec = spec;
            this.curveName = curveName;
        }

        /** Keeps the digest of the curve seed and the seed and digest that the base point is verifiable by. */
        EC verifiable(String digest, byte[] baseSeed, String baseDigest) {
            this.digest = digest;
            this.baseSeed = baseSeed;
            this.baseDigest = baseDigest;
            return this;
        }

        public String getCurveName() {
            return curveName;
        }

        public int getFieldType() {
            return spec.getCurve().getField() instanceof ECFieldFp ? PRIME_FIELD : 1;
        }

        public int getFieldSize() {
            return spec.getCurve().getField().getFieldSize();
        }

        public BigNum getFieldPrime() {
            return spec.getCurve().getField() instanceof ECFieldFp
                    ? JcmBigNum.of(((ECFieldFp) spec.getCurve().getField()).getP()) : null;
        }

        public int[] getFieldMidTerms() {
            return spec.getCurve().getField() instanceof ECFieldF2m
                    ? ((ECFieldF2m) spec.getCurve().getField()).getMidTermsOfReductionPolynomial() : null;
        }

        public BigNum getA() {
            return JcmBigNum.of(spec.getCurve().getA());
        }

        public BigNum getB() {
            return JcmBigNum.of(spec.getCurve().getB());
        }

        public ECPoint getBase() {
            return new Point(spec.getGenerator(), getFieldSize());
        }

        public BigNum getOrder() {
            return JcmBigNum.of(spec.getOrder());
        }

        public int getCofactor() {
            return spec.getCofactor();
        }

        public byte[] getSeed() {
            return spec.getCurve().getSeed();
        }

        public String getDigest() {
            return digest;
        }

        public byte[] getBaseSeed() {
            return baseSeed;
        }

        public String getBaseDigest() {
            return baseDigest;
        }

        public boolean equals(Object o) {
            if (!(o instanceof EC))
                return false;
            ECParameterSpec s = ((EC) o).spec;
            return s.getCurve().equals(spec.getCurve()) && s.getGenerator().equals(spec.getGenerator())
                    && s.getOrder().equals(spec.getOrder()) && s.getCofactor() == spec.getCofactor();
        }

        public int hashCode() {
            return spec.getOrder().hashCode();
        }
    }

    /** Builds explicit curve parameters over a prime field (fieldSize 0) or a binary field. */
    static EC explicitCurve(BigInteger prime, int fieldSize, int[] midTerms, byte[] a, byte[] b, byte[] baseX, byte[] baseY,
            byte[] order, int cofactor, byte[] seed, String curveName) {
        EllipticCurve curve = new EllipticCurve(prime != null ? new ECFieldFp(prime)
                : midTerms == null ? new ECFieldF2m(fieldSize) : new ECFieldF2m(fieldSize, reversed(midTerms)),
                new BigInteger(1, a), new BigInteger(1, b), seed);
        ECParameterSpec spec = new ECParameterSpec(curve,
                new java.security.spec.ECPoint(new BigInteger(1, baseX), new BigInteger(1, baseY)),
                new BigInteger(1, order), cofactor);
        return new EC(spec, curveName);
    }

    // The library lists mid terms lowest first; the JDK wants them highest first.
    private static int[] reversed(int[] terms) {
        int[] copy = terms.clone();
        Arrays.sort(copy);
        int[] out = new int[copy.length];
        for (int i = 0; i < copy.length; i++)
            out[i] = copy[copy.length - 1 - i];
        return out;
    }
}
