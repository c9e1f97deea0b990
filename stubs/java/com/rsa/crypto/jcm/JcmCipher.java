// Part of the stand-in for the separately shipped Java crypto module (JCM 6.25): symmetric, key-wrap and RSA ciphers,
// done by the JDK's Cipher. "AES/CBC/PKCS5Padding" and "AES/ECB/NoPad" map to the JDK's names, RC4 is ARCFOUR,
// "RSA/PKCS1Block02Pad" (the JSAFE classes say "RSA/PKCS1") is "RSA/ECB/PKCS1Padding" and "RSA/PKCS1V2OAEPPad"
// ("RSA/OAEP/<digest>/MGF1/<digest>") is "RSA/ECB/OAEPPadding"; the key wraps and the PBES1 and PKCS#12 PBE ciphers
// are in WHOLE. RC5 ("version", "rounds", "wordSize"), and the PBE ciphers the JDK lacks, are BouncyCastle's; ECIES
// ("ECIES/<AES, DESede or XOR>/<KDF2 digest>/<HMAC digest>/<ECDH or ECDHC>[/<key bits>]") is BouncyCastle's IES
// engine, its CBC with a zero IV. DESX, RSA with SSL padding and the XTS and BPS modes have no counterpart.
// "PBE/PKCS5V2/<digest>/AES/CBC/<bits>" (PBES2) derives the AES key from a password key by PBKDF2-HMAC-<digest> with
// "salt" and "iterCount", then is AES/CBC/PKCS5Padding. GCM takes "macLen" (bytes) and the nonce as "rawIv", or as
// "iv" laid out [macLen][authDataLen (8 bytes), optional][nonce]; it encrypts as a stream, as the module does (each
// update gives the ciphertext of its input), with a 12-byte nonce. CCM (BouncyCastle's) takes "iv" laid out
// [macLen][ivLen (8 bytes)][dataLen (8 bytes)][nonce].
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
import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.RSAPublicKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SymmCipher;

import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Locale;
import java.util.Map;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.ChaCha20ParameterSpec;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

import org.bouncycastle.crypto.BasicAgreement;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.agreement.ECDHCBasicAgreement;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.IESEngine;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.jcajce.provider.asymmetric.ec.IESCipher;
import org.bouncycastle.jce.spec.IESParameterSpec;

final class JcmCipher implements SymmCipher {
    /** Whole names; a PBE cipher takes a password key with "salt" and "iterCount". */
    private static final Map<String, String> WHOLE = Map.ofEntries(
            Map.entry("AESKEYWRAPRFC3394", "AES/KW/NoPadding"),
            Map.entry("AESKEYWRAPRFC5649", "AES/KWP/NoPadding"),
            Map.entry("PBE/PKCS5/MD5/DES/CBC/64", "PBEWithMD5AndDES"),
            Map.entry("PBE/PKCS5/SHA1/DES/CBC/64", "PBEWithSHA1AndDES"),
            Map.entry("PBE/PKCS5/SHA1/RC2/CBC/64", "PBEWithSHA1AndRC2"),
            Map.entry("PBE/PKCS12/SHA1/DESEDE/CBC/192", "PBEWithSHA1AndDESede"),
            Map.entry("PBE/PKCS12/SHA1/DESEDE/CBC/128", "PBEWithSHAAnd2-KeyTripleDES-CBC"),
            Map.entry("PBE/PKCS12/SHA1/RC2/CBC/128", "PBEWithSHA1AndRC2_128"),
            Map.entry("PBE/PKCS12/SHA1/RC2/CBC/40", "PBEWithSHA1AndRC2_40"),
            Map.entry("PBE/PKCS12/SHA1/RC4/128", "PBEWithSHA1AndRC4_128"),
            Map.entry("PBE/PKCS12/SHA1/RC4/40", "PBEWithSHA1AndRC4_40"));
    private static final Map<String, String> RSA_PADDINGS = Map.of("NOPAD", "RSA/ECB/NoPadding",
            "PKCS1BLOCK02PAD", "RSA/ECB/PKCS1Padding", "PKCS1", "RSA/ECB/PKCS1Padding",
            "PKCS1V2OAEPPAD", "RSA/ECB/OAEPPadding", "OAEP", "RSA/ECB/OAEPPadding");
    private final CryptoModule module;
    private final String alg;
    private final boolean asymmetric;
    private final String jdkName;
    private final String keyAlg;
    private final String mode;
    private final String pbeDigest;
    private final int pbeKeyBits;
    private final boolean pbes1;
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
        String whole = asymmetric ? null : WHOLE.get(alg.toUpperCase(Locale.ROOT));
        pbes1 = whole != null && whole.startsWith("PBE");
        if (whole != null) {
            jdkName = whole;
            keyAlg = pbes1 ? whole : "AES";
            mode = null;
        } else if (asymmetric) {
            boolean ecies = alg.toUpperCase(Locale.ROOT).matches("ECIES/(AES|DESEDE|XOR)/[^/]+/[^/]+/ECDHC?(/\\d+)?");
            String pad = base.equals("RAWRSA") ? "NOPAD" : parts.length > 1 ? parts[1].toUpperCase(Locale.ROOT) : "";
            jdkName = ecies ? alg : RSA_PADDINGS.get(pad);
            if (jdkName == null || !ecies && !base.equals("RSA") && !base.equals("RAWRSA"))
                throw new NoSuchAlgorithmException("Cipher not supported: " + alg);
            keyAlg = ecies ? "EC" : "RSA";
            mode = "ECB";
        } else {
            if (base.equals("AES") || base.equals("DES") || base.equals("RC2") || base.equals("RC5") || base.equals("CHACHA20"))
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
            jdk = newJdk();
        } catch (GeneralSecurityException e) {
            throw new NoSuchAlgorithmException("Cipher not supported: " + alg);
        }
    }

    private javax.crypto.Cipher newJdk() throws GeneralSecurityException {
        if (!keyAlg.equals("EC"))
            return JcmJdk.fromJdk(p -> javax.crypto.Cipher.getInstance(jdkName, p));
        String[] parts = alg.split("/");
        BlockCipher block = parts[1].equalsIgnoreCase("AES") ? AESEngine.newInstance()
                : parts[1].equalsIgnoreCase("DESede") ? new DESedeEngine() : null;
        BufferedBlockCipher c = block == null ? null : new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(block));
        BasicAgreement agreement = parts[4].equalsIgnoreCase("ECDHC") ? new ECDHCBasicAgreement() : new ECDHBasicAgreement();
        IESEngine engine = new IESEngine(agreement, new KDF2BytesGenerator(JcmJdk.bcDigest(parts[2])),
                new HMac(JcmJdk.bcDigest(parts[3])), c);
        return new javax.crypto.Cipher(new IESCipher(engine, c == null ? 0 : c.getBlockSize()), JcmJdk.BC, alg) {
        };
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
        java.security.Key jdkKey = pbeDigest != null ? pbeKey(key, params)
                : pbes1 ? passwordKey(key) : JcmJdk.toJdkKey(key, keyAlg);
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

    /** The PBES1 or PKCS#12 cipher's own key for the password, from the cipher's provider. */
    private java.security.Key passwordKey(Key key) {
        if (!(key instanceof PasswordKey))
            throw new InvalidKeyException(alg + " needs a password key");
        try {
            PBEKeySpec password = new PBEKeySpec(((PasswordKey) key).getPassword());
            return SecretKeyFactory.getInstance(jdkName, jdk.getProvider()).generateSecret(password);
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    private AlgorithmParameterSpec spec(AlgorithmParams params, boolean encrypt, java.security.SecureRandom r) {
        String[] parts = alg.split("/");
        if (jdkName.equals("RSA/ECB/OAEPPadding")) {
            Object d = JcmAlgInputParams.get(params, "digest");
            String digest = JcmJdk.requireDigest(d instanceof String ? (String) d : parts.length > 2 ? parts[2] : "SHA1");
            byte[] label = (byte[]) JcmAlgInputParams.get(params, "pSpecified");
            String mgfDigest = parts.length > 4 ? JcmJdk.requireDigest(parts[4]) : digest;
            return new OAEPParameterSpec(digest, "MGF1", new MGF1ParameterSpec(mgfDigest),
                    label == null ? PSource.PSpecified.DEFAULT : new PSource.PSpecified(label));
        }
        if (keyAlg.equals("EC")) {
            int macBits = JcmJdk.bcDigest(parts[3]).getDigestSize() * 8;
            return parts.length < 6 ? new IESParameterSpec(null, null, macBits)
                    : new IESParameterSpec(null, null, macBits, Integer.parseInt(parts[5]), new byte[jdk.getBlockSize()]);
        }
        if (asymmetric)
            return null;
        if (pbes1)
            return new PBEParameterSpec((byte[]) JcmAlgInputParams.get(params, "salt"),
                    JcmAlgInputParams.getInt(params, "iterCount", 0));
        byte[] iv = (byte[]) JcmAlgInputParams.get(params, "iv");
        if ("GCM".equals(mode) || "CCM".equals(mode)) {
            byte[] nonce = (byte[]) JcmAlgInputParams.get(params, "rawIv");
            macLen = JcmAlgInputParams.getInt(params, "macLen", 16);
            if (nonce == null && iv != null && iv.length > 1) {
                macLen = iv[0];
                int start = "CCM".equals(mode) ? 17 : iv.length == 21 ? 9 : 1;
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
        if (keyAlg.equals("RC5") && JcmAlgInputParams.get(params, "rounds") != null) {
            int version = JcmAlgInputParams.getInt(params, "version", 16);
            int rounds = JcmAlgInputParams.getInt(params, "rounds", 12);
            int wordSize = JcmAlgInputParams.getInt(params, "wordSize", 32);
            return iv == null ? new RC5ParameterSpec(version, rounds, wordSize)
                    : new RC5ParameterSpec(version, rounds, wordSize, iv);
        }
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
        for (String name : new String[] {"salt", "iterCount", "version", "rounds", "wordSize"}) {
            if (JcmAlgInputParams.get(params, name) != null)
                out.set(name, JcmAlgInputParams.get(params, name));
        }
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
            jdk = newJdk();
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
