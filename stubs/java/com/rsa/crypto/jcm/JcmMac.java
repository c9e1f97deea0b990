// Part of the stand-in for the separately shipped Java crypto module (JCM 6.25): HMACs, done by the JDK's Mac
// ("HMAC/SHA256" is the JDK's "HmacSHA256"); password-based HMACs from a password key with "salt" and "iterCount":
// "PBHMAC/SHA1/PKCS12" is the JDK's "HmacPBESHA1", "PBHMAC/SHA1/PKIX" the password-based MAC of RFC 4210 (the key is
// the digest of password and salt, digested again iterCount - 1 times). "CMAC" (the library names no cipher and hands
// only the key, so AES) and "POLY1305" (a 32-byte key r || s) are BouncyCastle's, as is HMAC/RIPEMD160.
package com.rsa.crypto.jcm;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.MAC;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.SecretKey;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class JcmMac implements MAC {
    private static final Map<String, String> WHOLE = Map.of("CMAC", "AESCMAC", "POLY1305", "Poly1305");
    private final String alg;
    /** "PKCS12" or "PKIX" for a password-based HMAC, else null. */
    private final String kdf;
    private Mac jdk;

    JcmMac(String alg) {
        this.alg = alg;
        String[] parts = alg.split("/");
        boolean pb = parts.length == 3 && parts[0].equalsIgnoreCase("PBHMAC")
                && (parts[2].equalsIgnoreCase("PKCS12") || parts[2].equalsIgnoreCase("PKIX"));
        String whole = WHOLE.get(alg.toUpperCase(java.util.Locale.ROOT));
        if (whole == null && !pb && (parts.length != 2 || !parts[0].equalsIgnoreCase("HMAC")))
            throw new NoSuchAlgorithmException("MAC not supported: " + alg);
        kdf = pb ? parts[2].toUpperCase(java.util.Locale.ROOT) : null;
        String name = whole != null ? whole : ("PKCS12".equals(kdf) ? "HmacPBE" : "Hmac") + JcmJdk.shortDigest(parts[1]);
        try {
            jdk = JcmJdk.fromJdk(p -> Mac.getInstance(name, p));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new NoSuchAlgorithmException("MAC not supported: " + alg);
        }
    }

    public String getAlg() {
        return alg;
    }

    public void init(SecretKey key, AlgorithmParams params) {
        try {
            if (kdf != null) {
                initPasswordBased(key, params);
                return;
            }
            jdk.init(JcmJdk.toJdkKey(key, jdk.getAlgorithm()));
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    private void initPasswordBased(Object key, AlgorithmParams params) throws GeneralSecurityException {
        if (!(key instanceof PasswordKey))
            throw new InvalidKeyException(alg + " needs a password key");
        char[] password = ((PasswordKey) key).getPassword();
        byte[] salt = (byte[]) JcmAlgInputParams.get(params, "salt");
        int iterations = JcmAlgInputParams.getInt(params, "iterCount", 1);
        if ("PKCS12".equals(kdf)) {
            jdk.init(SecretKeyFactory.getInstance("PBE").generateSecret(new PBEKeySpec(password)),
                    new PBEParameterSpec(salt, iterations));
            return;
        }
        MessageDigest owf = MessageDigest.getInstance(JcmJdk.requireDigest(alg.split("/")[1]));
        owf.update(new String(password).getBytes(StandardCharsets.UTF_8));
        owf.update(salt);
        byte[] base = owf.digest();
        for (int i = 1; i < iterations; i++)
            base = owf.digest(base);
        jdk.init(new SecretKeySpec(base, jdk.getAlgorithm()));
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
