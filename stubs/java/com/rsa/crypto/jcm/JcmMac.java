// Part of the stand-in for the separately shipped Java crypto module (JCM 6.25): HMACs, done by the JDK's Mac
// ("HMAC/SHA256" is the JDK's "HmacSHA256").
package com.rsa.crypto.jcm;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.MAC;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecretKey;

import java.security.GeneralSecurityException;
import javax.crypto.Mac;

final class JcmMac implements MAC {
    private final String alg;
    private Mac jdk;

    JcmMac(String alg) {
        this.alg = alg;
        String[] parts = alg.split("/");
        if (parts.length != 2 || !parts[0].equalsIgnoreCase("HMAC"))
            throw new NoSuchAlgorithmException("MAC not supported: " + alg);
        try {
            jdk = Mac.getInstance("Hmac" + JcmJdk.shortDigest(parts[1]));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new NoSuchAlgorithmException("MAC not supported: " + alg);
        }
    }

    public String getAlg() {
        return alg;
    }

    public void init(SecretKey key, AlgorithmParams params) {
        try {
            jdk.init(JcmJdk.toJdkKey(key, jdk.getAlgorithm()));
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    public void update(byte[] input, int offset, int length) {
        jdk.update(input, offset, length);
    }

    public int mac(byte[] out, int offset) {
        try {
            int len = jdk.getMacLength();
            jdk.doFinal(out, offset);
            return len;
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e.getMessage());
        }
    }

    public int getMacLength() {
        return jdk.getMacLength();
    }

    public void reset(AlgorithmParams params) {
        jdk.reset();
    }

    public void clearSensitiveData() {
        jdk.reset();
    }

    public Object clone() {
        try {
            JcmMac copy = (JcmMac) super.clone();
            copy.jdk = (Mac) jdk.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new CryptoException("Object.clone() unexpectedly threw CloneNotSupportedException.");
        }
    }
}
