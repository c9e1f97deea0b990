// Part of the stand-in for the separately shipped Java crypto module (JCM 6.25): signatures, done by the JDK's
// Signature. "SHA256/RSA" is "SHA256withRSA", "NoDigest/RSA" is "NONEwithRSA", "SHA256/RSAPSS/MGF1/SHA256" is
// "RSASSA-PSS", and likewise for ECDSA and DSA; "MD5andSHA1/RSA" (SSL) is the JDK's "MD5andSHA1withRSA". PSS over a
// digest given as the data ("NoDigest/RSAPSS/MGF1/SHA256") is BouncyCastle's "NONEwithRSASSA-PSS"; X9.31
// ("SHA256/X931RSA", "NoDigest/X931RSA/SHA256" over a given digest) and DSA or ECDSA with SHA512-224 or SHA512-256,
// which no provider offers, are BouncyCastle's signers.
package com.rsa.crypto.jcm;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.BigNum;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DSAPrivateKey;
import com.rsa.crypto.DSAPublicKey;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.RSAPublicKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.Signature;
import com.rsa.crypto.SignatureException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Locale;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.digests.Prehash;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.signers.DSADigestSigner;
import org.bouncycastle.crypto.signers.DSASigner;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.X931Signer;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;

/**
 * Maps a module signature name to a JDK Signature name, falling back to a JCA Signature wrapped
 * around a BouncyCastle signer when no provider has that name. For PSS, each init or reInit
 * applies the digest and MGF1 digest, with the salt length from "saltLen", which defaults to the
 * digest length. getSignatureSize is taken from the key at init: the modulus bytes for RSA, or a
 * DER bound for DSA and ECDSA (a 256-bit order gives 2 * (32 + 3) + 3 = 73). The size is 0 before
 * any init. clearSensitiveData swaps in a fresh JDK object, so an init is needed again.
 */
final class JcmSignature implements Signature {
    private final CryptoModule module;
    private final String alg;
    private final String jdkName;
    private final String pssDigest;
    private final String pssMgfDigest;
    private java.security.Signature jdk;
    private int signatureSize;
    private boolean initialized;

    JcmSignature(CryptoModule module, String alg) {
        this.module = module;
        this.alg = alg;
        String[] parts = alg.split("/");
        if (parts.length < 2)
            throw new NoSuchAlgorithmException("Signature not supported: " + alg);
        String scheme = parts[1].toUpperCase(Locale.ROOT);
        boolean noDigest = parts[0].equalsIgnoreCase("NoDigest");
        if (scheme.equals("RSAPSS")) {
            if (parts.length != 4 || !parts[2].equalsIgnoreCase("MGF1"))
                throw new NoSuchAlgorithmException("Signature not supported: " + alg);
            jdkName = noDigest ? "NONEwithRSASSA-PSS" : "RSASSA-PSS";
            pssDigest = JcmJdk.requireDigest(noDigest ? parts[3] : parts[0]);
            pssMgfDigest = JcmJdk.requireDigest(parts[3]);
        } else if (scheme.equals("RSA") || scheme.equals("ECDSA") || scheme.equals("DSA") || scheme.equals("X931RSA")) {
            String digest = noDigest ? "NONE"
                    : parts[0].equalsIgnoreCase("MD5andSHA1") ? "MD5andSHA1" : JcmJdk.shortDigest(parts[0]);
            jdkName = digest + "with" + scheme;
            pssDigest = pssMgfDigest = null;
        } else {
            throw new NoSuchAlgorithmException("Signature not supported: " + alg);
        }
        try {
            jdk = newJdk();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new NoSuchAlgorithmException("Signature not supported: " + alg);
        }
    }

    public String getAlg() {
        return alg;
    }

    public CryptoModule getCryptoModule() {
        return module;
    }

    public int getSignatureSize() {
        return signatureSize;
    }

    public void initSign(PrivateKey key) {
        initSign(key, null, null);
    }

    public void initSign(PrivateKey key, AlgorithmParams params) {
        initSign(key, params, null);
    }

    public void initSign(PrivateKey key, SecureRandom random) {
        initSign(key, null, random);
    }

    public void initSign(PrivateKey key, AlgorithmParams params, SecureRandom random) {
        try {
            setParams(params);
            java.security.SecureRandom r = JcmJdk.jdkRandom(random);
            if (r == null)
                jdk.initSign((java.security.PrivateKey) JcmJdk.toJdkKey(key));
            else
                jdk.initSign((java.security.PrivateKey) JcmJdk.toJdkKey(key), r);
        } catch (java.security.InvalidKeyException e) {
            throw new InvalidKeyException(e.getMessage());
        }
        signatureSize = sizeFor(key);
        initialized = true;
    }

    public void initVerify(PublicKey key) {
        initVerify(key, null);
    }

    public void initVerify(PublicKey key, AlgorithmParams params) {
        try {
            setParams(params);
            jdk.initVerify((java.security.PublicKey) JcmJdk.toJdkKey(key));
        } catch (java.security.InvalidKeyException e) {
            throw new InvalidKeyException(e.getMessage());
        }
        signatureSize = sizeFor(key);
        initialized = true;
    }

    public void reInit(AlgorithmParams params) {
        setParams(params);
    }

    private void setParams(AlgorithmParams params) {
        if (pssDigest == null)
            return;
        int digestLen;
        try {
            digestLen = java.security.MessageDigest.getInstance(pssDigest).getDigestLength();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new NoSuchAlgorithmException(e.getMessage());
        }
        int saltLen = JcmAlgInputParams.getInt(params, "saltLen", digestLen);
        boolean bc = jdk.getProvider() == JcmJdk.BC;
        try {
            jdk.setParameter(new PSSParameterSpec(bc ? JcmJdk.bcName(pssDigest) : pssDigest, "MGF1",
                    new MGF1ParameterSpec(bc ? JcmJdk.bcName(pssMgfDigest) : pssMgfDigest), saltLen,
                    PSSParameterSpec.TRAILER_FIELD_BC));
        } catch (GeneralSecurityException e) {
            throw new InvalidAlgorithmParameterException(e.getMessage());
        }
    }

    private static int sizeFor(Key key) {
        BigNum n = null;
        if (key instanceof RSAPublicKey)
            n = ((RSAPublicKey) key).getN();
        else if (key instanceof RSAPrivateKey)
            n = ((RSAPrivateKey) key).getN();
        if (n != null)
            return (n.getBitLength() + 7) / 8;
        BigNum order = null;
        if (key instanceof ECPublicKey)
            order = ((ECPublicKey) key).getParams().getOrder();
        else if (key instanceof ECPrivateKey)
            order = ((ECPrivateKey) key).getParams().getOrder();
        else if (key instanceof DSAPublicKey)
            order = ((DSAPublicKey) key).getParams().getQ();
        else if (key instanceof DSAPrivateKey)
            order = ((DSAPrivateKey) key).getParams().getQ();
        // A DER SEQUENCE of two INTEGERs, each at most one byte longer than the order.
        return order == null ? 0 : 2 * ((order.getBitLength() + 7) / 8 + 3) + 3;
    }

    public void update(byte[] input) {
        update(input, 0, input.length);
    }

    public void update(byte[] input, int offset, int length) {
        try {
            jdk.update(input, offset, length);
        } catch (java.security.SignatureException e) {
            throw new SignatureException(e.getMessage());
        }
    }

    public byte[] sign() {
        try {
            return jdk.sign();
        } catch (java.security.SignatureException e) {
            throw new SignatureException(e.getMessage());
        }
    }

    public int sign(byte[] out, int offset) {
        byte[] sig = sign();
        System.arraycopy(sig, 0, out, offset, sig.length);
        return sig.length;
    }

    public boolean verify(byte[] signature) {
        return verify(signature, 0, signature.length);
    }

    public boolean verify(byte[] signature, int offset, int length) {
        try {
            return jdk.verify(signature, offset, length);
        } catch (java.security.SignatureException e) {
            throw new SignatureException(e.getMessage());
        }
    }

    public void clearSensitiveData() {
        try {
            jdk = newJdk();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new NoSuchAlgorithmException(e.getMessage());
        }
        initialized = false;
    }

    public Object clone() {
        try {
            JcmSignature copy = (JcmSignature) super.clone();
            copy.jdk = initialized ? (java.security.Signature) jdk.clone() : newJdk();
            return copy;
        } catch (CloneNotSupportedException | java.security.NoSuchAlgorithmException e) {
            throw new CryptoException("The signature object can't be cloned: " + e.getMessage());
        }
    }

    private java.security.Signature newJdk() throws java.security.NoSuchAlgorithmException {
        try {
            return JcmJdk.fromJdk(p -> java.security.Signature.getInstance(jdkName, p));
        } catch (java.security.NoSuchAlgorithmException e) {
            return bcSignature(alg);
        }
    }

    /** A JCA Signature over BouncyCastle's X9.31, DSA or ECDSA signer; the keys come as the JDK's. */
    private static java.security.Signature bcSignature(String alg) throws java.security.NoSuchAlgorithmException {
        String[] parts = alg.split("/");
        String scheme = parts[1].toUpperCase(Locale.ROOT);
        boolean noDigest = parts[0].equalsIgnoreCase("NoDigest");
        Digest digest = JcmJdk.bcDigest(noDigest ? parts[parts.length - 1] : parts[0]);
        Signer signer = digest == null ? null
                : scheme.equals("X931RSA")
                        ? new X931Signer(new RSABlindedEngine(), noDigest ? Prehash.forDigest(digest) : digest)
                : noDigest ? null : scheme.equals("DSA") ? new DSADigestSigner(new DSASigner(), digest)
                : scheme.equals("ECDSA") ? new DSADigestSigner(new ECDSASigner(), digest) : null;
        if (signer == null)
            throw new java.security.NoSuchAlgorithmException(alg);
        return new java.security.Signature(alg) {
            protected void engineInitSign(java.security.PrivateKey key) throws java.security.InvalidKeyException {
                init(true, key);
            }

            protected void engineInitVerify(java.security.PublicKey key) throws java.security.InvalidKeyException {
                init(false, key);
            }

            private void init(boolean forSigning, java.security.Key key) throws java.security.InvalidKeyException {
                try {
                    byte[] encoded = key.getEncoded();
                    signer.init(forSigning,
                            forSigning ? PrivateKeyFactory.createKey(encoded) : PublicKeyFactory.createKey(encoded));
                } catch (IOException | RuntimeException e) {
                    throw new java.security.InvalidKeyException(e.getMessage());
                }
            }

            protected void engineUpdate(byte b) throws java.security.SignatureException {
                engineUpdate(new byte[] {b}, 0, 1);
            }

            // X9.31 over a given digest takes no more than the digest's length.
            protected void engineUpdate(byte[] b, int off, int len) throws java.security.SignatureException {
                try {
                    signer.update(b, off, len);
                } catch (RuntimeException e) {
                    throw new java.security.SignatureException("Longer than the digest: " + e.getMessage());
                }
            }

            protected byte[] engineSign() throws java.security.SignatureException {
                try {
                    return signer.generateSignature();
                } catch (org.bouncycastle.crypto.CryptoException | RuntimeException e) {
                    throw new java.security.SignatureException(e.getMessage());
                }
            }

            protected boolean engineVerify(byte[] signature) {
                return signer.verifySignature(signature);
            }

            @Deprecated
            protected void engineSetParameter(String param, Object value) {
                throw new java.security.InvalidParameterException(param);
            }

            @Deprecated
            protected Object engineGetParameter(String param) {
                throw new java.security.InvalidParameterException(param);
            }
        };
    }
}
