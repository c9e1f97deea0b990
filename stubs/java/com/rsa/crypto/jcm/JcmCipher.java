// Part of the stand-in for the separately shipped Java crypto module (JCM 6.25): symmetric and RSA ciphers, done by
// the JDK's Cipher. "AES/CBC/PKCS5Padding" and "AES/ECB/NoPad" map to the JDK's names, RC4 is ARCFOUR,
// "RSA/PKCS1Block02Pad" is "RSA/ECB/PKCS1Padding" and "RSA/PKCS1V2OAEPPad" is "RSA/ECB/OAEPPadding". DESX, RC5 and the
// CCM, XTS and BPS modes have no JDK counterpart. "PBE/PKCS5V2/<digest>/AES/CBC/<bits>" (PBES2) derives the AES key
// from a password key by PBKDF2-HMAC-<digest> with "salt" and "iterCount", then is AES/CBC/PKCS5Padding. GCM takes
// "macLen" (bytes) and the nonce as "rawIv", or as "iv" laid out [macLen][authDataLen (8 bytes), optional][nonce]; it
// encrypts as a stream, as the module does (each update gives the ciphertext of its input), with a 12-byte nonce.
package com.rsa.crypto.jcm;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.RSAPublicKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SymmCipher;

import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Locale;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.ChaCha20ParameterSpec;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.RC2ParameterSpec;

final class JcmCipher implements SymmCipher {
    private final CryptoModule module;
    private final String alg;
    private final boolean asymmetric;
    private final String jdkName;
    private final String keyAlg;
    private final String mode;
    private final String pbeDigest;
    private final int pbeKeyBits;
    private javax.crypto.Cipher jdk;
    private javax.crypto.Cipher gcmStream;

    private int opMode;
    private Key key;
    private AlgorithmParams params;
    private SecureRandom random;
    private int macLen = 16;

    JcmCipher(CryptoModule module, String alg, boolean asymmetric) {
        this.module = module;
        this.alg = alg;
        this.asymmetric = asymmetric;
        String[] parts = alg.split("/");
        boolean pbe = !asymmetric && parts.length == 6 && parts[0].equalsIgnoreCase("PBE") && parts[1].equalsIgnoreCase("PKCS5V2");
        pbeDigest = pbe ? parts[2] : null;
        pbeKeyBits = pbe ? Integer.parseInt(parts[5]) : 0;
        if (pbe)
            parts = new String[] {parts[3], parts[4], "PKCS5Padding"};
        String base = parts[0].toUpperCase(Locale.ROOT);
        if (asymmetric) {
            String pad = parts.length > 1 ? parts[1].toUpperCase(Locale.ROOT) : "";
            if (!base.equals("RSA") && !base.equals("RAWRSA"))
                throw new NoSuchAlgorithmException("Cipher not supported: " + alg);
            if (base.equals("RAWRSA") || pad.equals("NOPAD"))
                jdkName = "RSA/ECB/NoPadding";
            else if (pad.equals("PKCS1BLOCK02PAD"))
                jdkName = "RSA/ECB/PKCS1Padding";
            else if (pad.equals("PKCS1V2OAEPPAD"))
                jdkName = "RSA/ECB/OAEPPadding";
            else
                throw new NoSuchAlgorithmException("Cipher not supported: " + alg);
            keyAlg = "RSA";
            mode = "ECB";
        } else {
            if (base.equals("AES") || base.equals("DES") || base.equals("RC2") || base.equals("CHACHA20"))
                keyAlg = parts[0];
            else if (base.equals("DESEDE") || base.equals("DES_EDE") || base.equals("3DES"))
                keyAlg = "DESede";
            else if (base.equals("RC4"))
                keyAlg = "ARCFOUR";
            else if (base.equals("CHACHA20-POLY1305"))
                keyAlg = "ChaCha20";
            else
                throw new NoSuchAlgorithmException("Cipher not supported: " + alg);
            mode = parts.length > 1 ? parts[1].toUpperCase(Locale.ROOT).replace("-", "") : null;
            String pad = parts.length > 2 ? parts[2] : "NoPadding";
            if (pad.equalsIgnoreCase("NoPad"))
                pad = "NoPadding";
            else if (pad.equalsIgnoreCase("PKCS5Pad"))
                pad = "PKCS5Padding";
            String name = base.equals("CHACHA20-POLY1305") ? "ChaCha20-Poly1305" : keyAlg;
            jdkName = mode == null ? name : name + "/" + mode + "/" + pad;
        }
        try {
            jdk = JcmJdk.fromJdk(p -> javax.crypto.Cipher.getInstance(jdkName, p));
        } catch (GeneralSecurityException e) {
            throw new NoSuchAlgorithmException("Cipher not supported: " + alg);
        }
    }

    public String getAlg() {
        return alg;
    }

    public CryptoModule getCryptoModule() {
        return module;
    }

    public void init(int mode, Key key, AlgorithmParams params, SecureRandom random) {
        this.opMode = mode;
        this.key = key;
        this.params = params;
        this.random = random;
        java.security.Key jdkKey = pbeDigest == null ? JcmJdk.toJdkKey(key, keyAlg) : pbeKey(key, params);
        int jdkMode = mode == 1 ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE;
        java.security.SecureRandom r = JcmJdk.jdkRandom(random);
        if (r == null)
            r = new java.security.SecureRandom();
        try {
            jdk.init(jdkMode, jdkKey, spec(params, mode == 1, r), r);
            gcmStream = "GCM".equals(this.mode) && mode == 1 && jdk.getIV().length == 12 ? ctrAfterJ0(jdkKey) : null;
        } catch (java.security.InvalidKeyException e) {
            throw new InvalidKeyException(e.getMessage());
        } catch (java.security.InvalidAlgorithmParameterException e) {
            throw new InvalidAlgorithmParameterException(e.getMessage());
        }
    }

    /** GCM's ciphertext is AES-CTR from the counter after J0 = nonce || 1; the JDK's GCM gives the tag. */
    private javax.crypto.Cipher ctrAfterJ0(java.security.Key key) throws java.security.InvalidKeyException,
            java.security.InvalidAlgorithmParameterException {
        byte[] counter = java.util.Arrays.copyOf(jdk.getIV(), 16);
        counter[15] = 2;
        try {
            javax.crypto.Cipher ctr = JcmJdk.fromJdk(p -> javax.crypto.Cipher.getInstance("AES/CTR/NoPadding", p));
            ctr.init(javax.crypto.Cipher.ENCRYPT_MODE, key, new IvParameterSpec(counter));
            return ctr;
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new NoSuchAlgorithmException(e.getMessage());
        }
    }

    /** The AES key of a PBE cipher: PBKDF2-HMAC-<digest> of the password key with the "salt" and "iterCount" given. */
    private java.security.Key pbeKey(Key key, AlgorithmParams params) {
        JcmAlgInputParams kdfParams = new JcmAlgInputParams();
        kdfParams.set("salt", JcmAlgInputParams.get(params, "salt"));
        kdfParams.set("iterCount", JcmAlgInputParams.get(params, "iterCount"));
        kdfParams.set("keyBits", pbeKeyBits);
        return JcmJdk.toJdkKey(new JcmKdf(module, "PBKDF2/" + pbeDigest).generate(key, kdfParams), keyAlg);
    }

    private AlgorithmParameterSpec spec(AlgorithmParams params, boolean encrypt, java.security.SecureRandom r) {
        if (jdkName.equals("RSA/ECB/OAEPPadding")) {
            Object d = JcmAlgInputParams.get(params, "digest");
            String[] parts = alg.split("/");
            String digest = JcmJdk.requireDigest(d instanceof String ? (String) d : parts.length > 2 ? parts[2] : "SHA1");
            byte[] label = (byte[]) JcmAlgInputParams.get(params, "pSpecified");
            return new OAEPParameterSpec(digest, "MGF1", new MGF1ParameterSpec(digest),
                    label == null ? PSource.PSpecified.DEFAULT : new PSource.PSpecified(label));
        }
        if (asymmetric)
            return null;
        byte[] iv = (byte[]) JcmAlgInputParams.get(params, "iv");
        if ("GCM".equals(mode)) {
            byte[] nonce = (byte[]) JcmAlgInputParams.get(params, "rawIv");
            macLen = JcmAlgInputParams.getInt(params, "macLen", 16);
            if (nonce == null && iv != null && iv.length > 1) {
                macLen = iv[0];
                int start = iv.length == 21 ? 9 : 1;
                nonce = new byte[iv.length - start];
                System.arraycopy(iv, start, nonce, 0, nonce.length);
            }
            if (nonce == null && encrypt) {
                nonce = new byte[12];
                r.nextBytes(nonce);
            }
            return nonce == null ? null : new GCMParameterSpec(macLen * 8, nonce);
        }
        if (keyAlg.equals("ChaCha20")) {
            byte[] nonce = (byte[]) JcmAlgInputParams.get(params, "nonce");
            if (nonce == null)
                return null;
            if (jdkName.equals("ChaCha20-Poly1305"))
                return new IvParameterSpec(nonce);
            return new ChaCha20ParameterSpec(nonce, JcmAlgInputParams.getInt(params, "counter", 1));
        }
        if (keyAlg.equals("RC2") && JcmAlgInputParams.get(params, "effectiveKeyBits") != null)
            return new RC2ParameterSpec(JcmAlgInputParams.getInt(params, "effectiveKeyBits", 32), iv);
        return iv == null ? null : new IvParameterSpec(iv);
    }

    public void reInit(AlgorithmParams params) {
        init(opMode, key, params, random);
    }

    public int update(byte[] input, int inOffset, int inLength, byte[] output, int outOffset) {
        try {
            if (gcmStream != null) {
                jdk.update(input, inOffset, inLength);
                return gcmStream.update(input, inOffset, inLength, output, outOffset);
            }
            return jdk.update(input, inOffset, inLength, output, outOffset);
        } catch (ShortBufferException e) {
            throw new CryptoException(e.getMessage());
        }
    }

    public void updateAAD(byte[] input, int offset, int length) {
        jdk.updateAAD(input, offset, length);
    }

    public int doFinal(byte[] output, int outOffset) {
        return doFinal(new byte[0], 0, 0, output, outOffset);
    }

    public int doFinal(byte[] input, int inOffset, int inLength, byte[] output, int outOffset) {
        try {
            if (gcmStream != null) {
                byte[] sealed = jdk.doFinal(input, inOffset, inLength);
                int n = gcmStream.doFinal(input, inOffset, inLength, output, outOffset);
                System.arraycopy(sealed, sealed.length - macLen, output, outOffset + n, macLen);
                return n + macLen;
            }
            return jdk.doFinal(input, inOffset, inLength, output, outOffset);
        } catch (javax.crypto.IllegalBlockSizeException e) {
            throw new IllegalBlockSizeException(e.getMessage());
        } catch (javax.crypto.BadPaddingException e) {
            throw new BadPaddingException(e.getMessage());
        } catch (ShortBufferException e) {
            throw new CryptoException(e.getMessage());
        }
    }

    public int getOutputSize(int inputLength) {
        return jdk.getOutputSize(inputLength);
    }

    public int getBlockSize() {
        return jdk.getBlockSize();
    }

    public int getFeedbackSize() {
        if (mode != null && mode.startsWith("CFB") && mode.length() > 3)
            return Integer.parseInt(mode.substring(3)) / 8;
        return jdk.getBlockSize();
    }

    public boolean isIVRequired() {
        return !asymmetric && mode != null && !mode.equals("ECB") || keyAlg.equals("ChaCha20");
    }

    public int getMaxInputLen() {
        if (!asymmetric)
            return Integer.MAX_VALUE;
        com.rsa.crypto.BigNum n = key instanceof RSAPublicKey ? ((RSAPublicKey) key).getN()
                : key instanceof RSAPrivateKey ? ((RSAPrivateKey) key).getN() : null;
        int k = n == null ? 0 : (n.getBitLength() + 7) / 8;
        if (jdkName.equals("RSA/ECB/PKCS1Padding"))
            return k - 11;
        if (jdkName.equals("RSA/ECB/OAEPPadding")) {
            OAEPParameterSpec spec = (OAEPParameterSpec) spec(params, false, null);
            try {
                return k - 2 * java.security.MessageDigest.getInstance(spec.getDigestAlgorithm()).getDigestLength() - 2;
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new NoSuchAlgorithmException(e.getMessage());
            }
        }
        return k;
    }

    public AlgorithmParams getAlgorithmParams() {
        JcmAlgInputParams out = new JcmAlgInputParams();
        byte[] iv = jdk.getIV();
        if (iv == null)
            return out;
        if ("GCM".equals(mode)) {
            byte[] withMac = new byte[iv.length + 1];
            withMac[0] = (byte) macLen;
            System.arraycopy(iv, 0, withMac, 1, iv.length);
            out.set("iv", withMac);
            out.set("rawIv", iv);
            out.set("macLen", macLen);
        } else if (keyAlg.equals("ChaCha20")) {
            out.set("nonce", iv);
            if (!jdkName.equals("ChaCha20-Poly1305"))
                out.set("counter", JcmAlgInputParams.getInt(params, "counter", 1));
        } else {
            out.set("iv", iv);
        }
        return out;
    }

    public void clearSensitiveData() {
        key = null;
        params = null;
        try {
            jdk = JcmJdk.fromJdk(p -> javax.crypto.Cipher.getInstance(jdkName, p));
        } catch (GeneralSecurityException e) {
            throw new NoSuchAlgorithmException(e.getMessage());
        }
    }

    public Object clone() {
        JcmCipher copy = new JcmCipher(module, alg, asymmetric);
        if (key != null)
            copy.init(opMode, key, params, random);
        return copy;
    }
}
