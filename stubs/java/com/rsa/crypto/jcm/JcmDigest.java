// Part of the stand-in for the separately shipped Java crypto module (JCM 6.25): message digests, done by the JDK's
// MessageDigest ("SHA256" is the JDK's "SHA-256"); RIPEMD160, SHAKE128 and SHAKE256 (BouncyCastle's, 32 and 64 bytes
// long) by BouncyCastle's.
package com.rsa.crypto.jcm;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.NoSuchAlgorithmException;

import java.security.DigestException;

final class JcmDigest implements MessageDigest {
    private final String alg;
    private java.security.MessageDigest jdk;

    JcmDigest(String alg) {
        this.alg = alg;
        String name = JcmJdk.requireDigest(alg);
        try {
            jdk = JcmJdk.fromJdk(p -> java.security.MessageDigest.getInstance(name, p));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new NoSuchAlgorithmException("Digest not supported: " + alg);
        }
    }

    public String getAlg() {
        return alg;
    }

    public int getDigestSize() {
        return jdk.getDigestLength();
    }

    public void update(byte[] input, int offset, int length) {
        jdk.update(input, offset, length);
    }

    public int digest(byte[] out, int offset) {
        return digest(out, offset, out.length - offset);
    }

    public int digest(byte[] out, int offset, int length) {
        try {
            return jdk.digest(out, offset, length);
        } catch (DigestException e) {
            throw new CryptoException(e.getMessage());
        }
    }

    public void reset() {
        jdk.reset();
    }

    public void clearSensitiveData() {
        jdk.reset();
    }

    public Object clone() {
        try {
            JcmDigest copy = (JcmDigest) super.clone();
            copy.jdk = (java.security.MessageDigest) jdk.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new CryptoException("Object.clone() unexpectedly threw CloneNotSupportedException.");
        }
    }
}
