// Part of the stand-in for the separately shipped Java crypto module (JCM 6.25): the module's key objects. Each keeps
// its components and gives the JDK key built from them (JcmJdk.toJdkKey).
package com.rsa.crypto.jcm;

import com.rsa.crypto.BigNum;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHPrivateKey;
import com.rsa.crypto.DHPublicKey;
import com.rsa.crypto.DSAPrivateKey;
import com.rsa.crypto.DSAPublicKey;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.ECPoint;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.Key;
import com.rsa.crypto.KeyPair;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.RSAPublicKey;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SecureRandom;

import java.math.BigInteger;
import java.util.Arrays;

final class JcmKeys {
    private JcmKeys() {
    }

    abstract static class Base extends JcmObject implements Key {
        final CryptoModule module;
        final String alg;

        Base(CryptoModule module, String alg) {
            this.module = module;
            this.alg = alg;
        }

        public String getAlg() {
            return alg;
        }

        public CryptoModule getCryptoModule() {
            return module;
        }

        /** True when the JDK accepts the key's components. */
        boolean jdkAccepts() {
            try {
                JcmJdk.toJdkKey(this);
                return true;
            } catch (RuntimeException e) {
                return false;
            }
        }
    }

    static final class Secret extends Base implements SecretKey {
        byte[] data;

        Secret(CryptoModule module, byte[] data, String alg) {
            super(module, alg);
            this.data = data;
        }

        public byte[] getKeyData() {
            return data == null ? null : data.clone();
        }

        public Object clone() {
            Secret k = (Secret) super.clone();
            k.data = data == null ? null : data.clone();
            return k;
        }

        public void clearSensitiveData() {
            if (data != null)
                Arrays.fill(data, (byte) 0);
            data = null;
        }
    }

    static final class Password extends Base implements PasswordKey {
        char[] password;

        Password(CryptoModule module, char[] password) {
            super(module, "password");
            this.password = password;
        }

        public char[] getPassword() {
            return password == null ? null : password.clone();
        }

        /** The password as the key-derivation functions take it: its UTF-8 bytes. */
        public byte[] getKeyData() {
            return password == null ? null : new String(password).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        }

        public Object clone() {
            Password k = (Password) super.clone();
            k.password = password == null ? null : password.clone();
            return k;
        }

        public void clearSensitiveData() {
            if (password != null)
                Arrays.fill(password, '\0');
            password = null;
        }
    }

    abstract static class Pub extends Base implements PublicKey {
        Pub(CryptoModule module, String alg) {
            super(module, alg);
        }

        public boolean isValid(SecureRandom random) {
            return jdkAccepts();
        }
    }

    abstract static class Priv extends Base implements PrivateKey {
        Priv(CryptoModule module, String alg) {
            super(module, alg);
        }

        public boolean isValid() {
            return jdkAccepts();
        }
    }

    static final class RsaPub extends Pub implements RSAPublicKey {
        final BigInteger n, e;

        RsaPub(CryptoModule module, BigInteger n, BigInteger e) {
            super(module, "RSA");
            this.n = n;
            this.e = e;
        }

        public BigNum getN() {
            return JcmBigNum.of(n);
        }

        public BigNum getE() {
            return JcmBigNum.of(e);
        }
    }

    static final class RsaPriv extends Priv implements RSAPrivateKey {
        BigInteger n, e, d, p, q, expP, expQ, coeff;
        BigInteger[] others;

        RsaPriv(CryptoModule module, BigInteger n, BigInteger e, BigInteger d, BigInteger p, BigInteger q,
                BigInteger expP, BigInteger expQ, BigInteger coeff, BigInteger[] others) {
            super(module, "RSA");
            this.n = n;
            this.e = e;
            this.d = d;
            this.p = p;
            this.q = q;
            this.expP = expP;
            this.expQ = expQ;
            this.coeff = coeff;
            this.others = others;
        }

        public BigNum getN() {
            return JcmBigNum.of(n);
        }

        public BigNum getE() {
            return JcmBigNum.of(e);
        }

        public BigNum getD() {
            return JcmBigNum.of(d);
        }

        public BigNum getP() {
            return JcmBigNum.of(p);
        }

        public BigNum getQ() {
            return JcmBigNum.of(q);
        }

        public BigNum getExpP() {
            return JcmBigNum.of(expP);
        }

        public BigNum getExpQ() {
            return JcmBigNum.of(expQ);
        }

        public BigNum getCoeff() {
            return JcmBigNum.of(coeff);
        }

        public boolean hasCRTInfo() {
            return p != null && q != null && expP != null && expQ != null && coeff != null;
        }

        public boolean isMultiprime() {
            return others != null && others.length > 0;
        }

        public BigNum[] getOtherMultiPrimeInfo() {
            if (others == null)
                return null;
            BigNum[] out = new BigNum[others.length];
            for (int i = 0; i < out.length; i++)
                out[i] = JcmBigNum.of(others[i]);
            return out;
        }

        public void clearSensitiveData() {
            d = p = q = expP = expQ = coeff = null;
            others = null;
        }
    }

    /** A DSA or DH public key: the value y and its domain parameters. */
    abstract static class PqgPub extends Pub {
        final BigInteger y;
        final PQGParams params;

        PqgPub(CryptoModule module, String alg, BigInteger y, PQGParams params) {
            super(module, alg);
            this.y = y;
            this.params = params;
        }

        public BigNum getY() {
            return JcmBigNum.of(y);
        }

        public PQGParams getParams() {
            return params;
        }
    }

    /** A DSA or DH private key: the value x and its domain parameters. */
    abstract static class PqgPriv extends Priv {
        BigInteger x;
        final PQGParams params;

        PqgPriv(CryptoModule module, String alg, BigInteger x, PQGParams params) {
            super(module, alg);
            this.x = x;
            this.params = params;
        }

        public BigNum getX() {
            return JcmBigNum.of(x);
        }

        public PQGParams getParams() {
            return params;
        }

        public void clearSensitiveData() {
            x = null;
        }
    }

    static final class DsaPub extends PqgPub implements DSAPublicKey {
        DsaPub(CryptoModule module, BigInteger y, PQGParams params) {
            super(module, "DSA", y, params);
        }
    }

    static final class DsaPriv extends PqgPriv implements DSAPrivateKey {
        DsaPriv(CryptoModule module, BigInteger x, PQGParams params) {
            super(module, "DSA", x, params);
        }
    }

    static final class DhPub extends PqgPub implements DHPublicKey {
        DhPub(CryptoModule module, BigInteger y, PQGParams params) {
            super(module, "DH", y, params);
        }
    }

    static final class DhPriv extends PqgPriv implements DHPrivateKey {
        DhPriv(CryptoModule module, BigInteger x, PQGParams params) {
            super(module, "DH", x, params);
        }
    }

    static final class EcPub extends Pub implements ECPublicKey {
        final JcmParams.Point w;
        final ECParams params;

        EcPub(CryptoModule module, JcmParams.Point w, ECParams params) {
            super(module, "EC");
            this.w = w;
            this.params = params;
        }

        public ECPoint getPublicPoint() {
            return w;
        }

        public ECParams getParams() {
            return params;
        }
    }

    static final class EcPriv extends Priv implements ECPrivateKey {
        BigInteger d;
        final ECParams params;

        EcPriv(CryptoModule module, BigInteger d, ECParams params) {
            super(module, "EC");
            this.d = d;
            this.params = params;
        }

        public BigNum getD() {
            return JcmBigNum.of(d);
        }

        public ECParams getParams() {
            return params;
        }

        public void clearSensitiveData() {
            d = null;
        }
    }

    static final class Pair implements KeyPair {
        private final PublicKey pub;
        private final PrivateKey priv;

        Pair(PublicKey pub, PrivateKey priv) {
            this.pub = pub;
            this.priv = priv;
        }

        public PublicKey getPublic() {
            return pub;
        }

        public PrivateKey getPrivate() {
            return priv;
        }
    }
}
