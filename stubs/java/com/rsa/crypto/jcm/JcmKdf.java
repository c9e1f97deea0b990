// Part of the stand-in for the separately shipped Java crypto module (JCM 6.25): key derivation. "PBKDF2/SHA256" is
// the JDK's SecretKeyFactory "PBKDF2WithHmacSHA256" (BouncyCastle's for SHA512-224 and SHA512-256), from a password
// key with "salt", "iterCount" and "keyBits". "HKDF/HMAC/<digest>" (RFC 5869, "salt", "info", "expand" for the
// expand step alone) and "scrypt" ("salt", "costParameter", "blockSize", "parallelizationParameter") are
// BouncyCastle's generators. The TLS PRFs, which no package offers as a call, are the HMAC compositions of RFC 2246
// (5) and RFC 5246 (5) over the JDK's HMAC, with "label" and "seed": "KDFTLS10" XORs P_MD5 over the first half of the
// secret with P_SHA1 over the second, "KDFTLS12/<digest>" is P_<digest>. Each gives "keyBits" / 8 bytes.
package com.rsa.crypto.jcm;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.KDF;
import com.rsa.crypto.Key;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.SecretKey;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Locale;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.generators.SCrypt;
import org.bouncycastle.crypto.params.HKDFParameters;

final class JcmKdf extends JcmObject implements KDF {
    private final CryptoModule module;
    private final String alg;
    /** PBKDF2, HKDF, KDFTLS10, KDFTLS12 or SCRYPT. */
    private final String kind;
    private final String digest;
    private SecretKeyFactory jdk;

    JcmKdf(CryptoModule module, String alg) {
        this.module = module;
        this.alg = alg;
        String[] parts = alg.split("/");
        kind = parts[0].toUpperCase(Locale.ROOT);
        boolean named = parts.length == 2 && (kind.equals("PBKDF2") || kind.equals("KDFTLS12"))
                || parts.length == 3 && kind.equals("HKDF") && parts[1].equalsIgnoreCase("HMAC")
                || parts.length == 1 && (kind.equals("KDFTLS10") || kind.equals("SCRYPT"));
        if (!named)
            throw new NoSuchAlgorithmException("KDF not supported: " + alg);
        digest = parts.length > 1 ? parts[parts.length - 1] : "SHA1";
        try {
            if (kind.equals("PBKDF2")) {
                String name = "PBKDF2WithHmac" + JcmJdk.shortDigest(digest).replace('/', '-');
                jdk = JcmJdk.fromJdk(p -> SecretKeyFactory.getInstance(name, p));
            } else if (kind.startsWith("KDFTLS")) {
                hmac(digest);
            }
        } catch (GeneralSecurityException e) {
            throw new NoSuchAlgorithmException("KDF not supported: " + alg);
        }
        if (kind.equals("HKDF") && JcmJdk.bcDigest(digest) == null)
            throw new NoSuchAlgorithmException("KDF not supported: " + alg);
    }

    public SecretKey generate(Key key, AlgorithmParams params) {
        int keyBits = JcmAlgInputParams.getInt(params, "keyBits", 0);
        byte[] salt = (byte[]) JcmAlgInputParams.get(params, "salt");
        byte[] out = new byte[keyBits / 8];
        if (kind.equals("PBKDF2") || kind.equals("SCRYPT")) {
            if (!(key instanceof PasswordKey))
                throw new InvalidKeyException(alg + " needs a password key");
            if (kind.equals("SCRYPT"))
                return secret(SCrypt.generate(((PasswordKey) key).getKeyData(), salt,
                        JcmAlgInputParams.getInt(params, "costParameter", 0), JcmAlgInputParams.getInt(params, "blockSize", 0),
                        JcmAlgInputParams.getInt(params, "parallelizationParameter", 0), out.length));
            return pbkdf2((PasswordKey) key, salt, JcmAlgInputParams.getInt(params, "iterCount", 0), keyBits);
        }
        // HKDF passes no key for no input keying material.
        byte[] secret = key == null ? new byte[0] : ((SecretKey) key).getKeyData();
        if (kind.equals("HKDF")) {
            byte[] info = (byte[]) JcmAlgInputParams.get(params, "info");
            HKDFBytesGenerator hkdf = new HKDFBytesGenerator(JcmJdk.bcDigest(digest));
            boolean expandOnly = Boolean.TRUE.equals(JcmAlgInputParams.get(params, "expand"));
            hkdf.init(expandOnly ? HKDFParameters.skipExtractParameters(secret, info) : new HKDFParameters(secret, salt, info));
            hkdf.generateBytes(out, 0, out.length);
            return secret(out);
        }
        byte[] label = (byte[]) JcmAlgInputParams.get(params, "label");
        byte[] seed = concat(label, (byte[]) JcmAlgInputParams.get(params, "seed"));
        if (kind.equals("KDFTLS12"))
            return secret(pHash(digest, secret, seed, out));
        int half = (secret.length + 1) / 2;
        pHash("MD5", Arrays.copyOf(secret, half), seed, out);
        byte[] sha1 = pHash("SHA1", Arrays.copyOfRange(secret, secret.length - half, secret.length), seed, new byte[out.length]);
        for (int i = 0; i < out.length; i++)
            out[i] ^= sha1[i];
        return secret(out);
    }

    private SecretKey pbkdf2(PasswordKey key, byte[] salt, int iterations, int keyBits) {
        if (salt == null || iterations <= 0 || keyBits <= 0)
            throw new InvalidAlgorithmParameterException("PBKDF2 needs salt, iterCount and keyBits");
        char[] password = key.getPassword();
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, keyBits);
        try {
            return secret(jdk.generateSecret(spec).getEncoded());
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException(e.getMessage());
        } finally {
            spec.clearPassword();
            Arrays.fill(password, '\0');
        }
    }

    private SecretKey secret(byte[] data) {
        return new JcmKeys.Secret(module, data, kind);
    }

    private static Mac hmac(String digest) throws GeneralSecurityException {
        String name = "Hmac" + JcmJdk.shortDigest(digest);
        return JcmJdk.fromJdk(p -> Mac.getInstance(name, p));
    }

    /** P_hash: HMAC(secret, A(i) || seed) for A(0) = seed, A(i) = HMAC(secret, A(i - 1)), into out. */
    private static byte[] pHash(String digest, byte[] secret, byte[] seed, byte[] out) {
        try {
            Mac mac = hmac(digest);
            // HMAC pads its key with zeros: one zero byte stands for an empty secret, which SecretKeySpec refuses.
            mac.init(new SecretKeySpec(secret.length == 0 ? new byte[1] : secret, mac.getAlgorithm()));
            byte[] a = seed;
            for (int off = 0; off < out.length; off += mac.getMacLength()) {
                a = mac.doFinal(a);
                mac.update(a);
                byte[] block = mac.doFinal(seed);
                System.arraycopy(block, 0, out, off, Math.min(block.length, out.length - off));
            }
            return out;
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
