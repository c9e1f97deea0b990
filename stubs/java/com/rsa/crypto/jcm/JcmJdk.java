// Part of the stand-in for the separately shipped Java crypto module (JCM 6.25): maps the library's algorithm names to
// the JDK's, and converts keys, parameters and random generators between the module's types and the JDK's. What no JDK
// provider serves is asked of BouncyCastle, as a provider object that is never registered with Security.
package com.rsa.crypto.jcm;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHPrivateKey;
import com.rsa.crypto.DHPublicKey;
import com.rsa.crypto.DSAPrivateKey;
import com.rsa.crypto.DSAPublicKey;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.RSAPublicKey;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SecureRandom;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Provider;
import java.security.Security;
import java.security.SecureRandomSpi;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Locale;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.jcajce.provider.util.DigestFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

final class JcmJdk {
    static final Provider BC = new BouncyCastleProvider();

    private JcmJdk() {
    }

    /** "SHA256" gives "SHA-256", "SHA512-224" gives "SHA-512/224"; null when the JDK has no such digest. */
    static String digest(String alg) {
        String a = alg.toUpperCase(Locale.ROOT);
        if (a.equals("MD2") || a.equals("MD5"))
            return a;
        if (a.equals("SHA1") || a.equals("SHA-1") || a.equals("SHA"))
            return "SHA-1";
        if (a.equals("SHA224") || a.equals("SHA256") || a.equals("SHA384") || a.equals("SHA512"))
            return "SHA-" + a.substring(3);
        if (a.equals("SHA512-224") || a.equals("SHA512/224"))
            return "SHA-512/224";
        if (a.equals("SHA512-256") || a.equals("SHA512/256"))
            return "SHA-512/256";
        if (a.equals("SHA3-224") || a.equals("SHA3-256") || a.equals("SHA3-384") || a.equals("SHA3-512"))
            return a;
        if (a.equals("RIPEMD160") || a.equals("SHAKE128") || a.equals("SHAKE256"))
            return a;
        return null;
    }

    /** BouncyCastle's own digest object: "SHA512-224" gives its "SHA-512(224)". */
    static Digest bcDigest(String alg) {
        return DigestFactory.getDigest(bcName(requireDigest(alg)));
    }

    /** The JDK's digest name as BouncyCastle spells it: "SHA-512/224" is "SHA-512(224)". */
    static String bcName(String jdkDigest) {
        return jdkDigest.replaceAll("/(\\d+)", "($1)");
    }

    static String requireDigest(String alg) {
        String d = digest(alg);
        if (d == null)
            throw new NoSuchAlgorithmException("Digest not supported: " + alg);
        return d;
    }

    /** The digest as the JDK writes it in "...withRSA" and "Hmac..." names: SHA256, SHA512/224, SHA3-256. */
    static String shortDigest(String alg) {
        String d = requireDigest(alg);
        return d.startsWith("SHA-") ? "SHA" + d.substring(4) : d;
    }

    static String curve(String name) {
        String n = name.toUpperCase(Locale.ROOT);
        if (n.matches("P(192|224|256|384|521)"))
            return "secp" + n.substring(1) + "r1";
        if (n.matches("K(163|233|283|409|571)"))
            return "sect" + n.substring(1) + "k1";
        if (n.equals("B163"))
            return "sect163r2";
        if (n.matches("B(233|283|409|571)"))
            return "sect" + n.substring(1) + "r1";
        return name;
    }

    static JcmParams.EC namedCurve(String name) {
        try {
            AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
            ap.init(new ECGenParameterSpec(curve(name)));
            return new JcmParams.EC(ap.getParameterSpec(ECParameterSpec.class), name);
        } catch (GeneralSecurityException e) {
            throw new InvalidAlgorithmParameterException("Unknown named curve: " + name);
        }
    }

    static ECParameterSpec ecSpec(ECParams params) {
        if (params instanceof JcmParams.EC)
            return ((JcmParams.EC) params).spec;
        if (params.getCurveName() != null && params.getA() == null)
            return namedCurve(params.getCurveName()).spec;
        return JcmParams.explicitCurve(params.getFieldType() == ECParams.PRIME_FIELD ? JcmBigNum.big(params.getFieldPrime()) : null,
                params.getFieldSize(), params.getFieldMidTerms(), params.getA().toOctetString(), params.getB().toOctetString(),
                params.getBase().getX(), params.getBase().getY(), params.getOrder().toOctetString(), params.getCofactor(),
                params.getSeed(), params.getCurveName()).spec;
    }

    static DHParameterSpec dhSpec(PQGParams params) {
        int l = params instanceof com.rsa.crypto.DHParams ? ((com.rsa.crypto.DHParams) params).getMaxExponentLen() : 0;
        return new DHParameterSpec(JcmBigNum.big(params.getP()), JcmBigNum.big(params.getG()), l);
    }

    static java.security.spec.DSAParameterSpec dsaSpec(PQGParams params) {
        return new java.security.spec.DSAParameterSpec(JcmBigNum.big(params.getP()), JcmBigNum.big(params.getQ()),
                JcmBigNum.big(params.getG()));
    }

    /** The JDK key for a module key; a secret key gets the given JDK algorithm name. */
    static java.security.Key toJdkKey(Key key, String secretAlg) {
        if (key instanceof SecretKey) {
            byte[] data = ((SecretKey) key).getKeyData();
            if (data == null || data.length == 0)
                throw new InvalidKeyException("Empty secret key");
            return new SecretKeySpec(data, secretAlg);
        }
        return toJdkKey(key);
    }

    static java.security.Key toJdkKey(Key key) {
        try {
            if (key instanceof RSAPublicKey) {
                RSAPublicKey k = (RSAPublicKey) key;
                return pub("RSA", new RSAPublicKeySpec(JcmBigNum.big(k.getN()), JcmBigNum.big(k.getE())));
            }
            if (key instanceof RSAPrivateKey) {
                RSAPrivateKey k = (RSAPrivateKey) key;
                if (k.isMultiprime())
                    throw new InvalidKeyException("Multi-prime RSA keys are not supported");
                KeySpec spec = k.hasCRTInfo() && k.getE() != null
                        ? new RSAPrivateCrtKeySpec(JcmBigNum.big(k.getN()), JcmBigNum.big(k.getE()), JcmBigNum.big(k.getD()),
                                JcmBigNum.big(k.getP()), JcmBigNum.big(k.getQ()), JcmBigNum.big(k.getExpP()),
                                JcmBigNum.big(k.getExpQ()), JcmBigNum.big(k.getCoeff()))
                        : new RSAPrivateKeySpec(JcmBigNum.big(k.getN()), JcmBigNum.big(k.getD()));
                return KeyFactory.getInstance("RSA").generatePrivate(spec);
            }
            if (key instanceof DSAPublicKey) {
                DSAPublicKey k = (DSAPublicKey) key;
                PQGParams p = k.getParams();
                return pub("DSA", new DSAPublicKeySpec(JcmBigNum.big(k.getY()), JcmBigNum.big(p.getP()), JcmBigNum.big(p.getQ()),
                        JcmBigNum.big(p.getG())));
            }
            if (key instanceof DSAPrivateKey) {
                DSAPrivateKey k = (DSAPrivateKey) key;
                PQGParams p = k.getParams();
                return KeyFactory.getInstance("DSA").generatePrivate(new DSAPrivateKeySpec(JcmBigNum.big(k.getX()),
                        JcmBigNum.big(p.getP()), JcmBigNum.big(p.getQ()), JcmBigNum.big(p.getG())));
            }
            if (key instanceof DHPublicKey) {
                DHPublicKey k = (DHPublicKey) key;
                return pub("DH", new DHPublicKeySpec(JcmBigNum.big(k.getY()), JcmBigNum.big(k.getParams().getP()),
                        JcmBigNum.big(k.getParams().getG())));
            }
            if (key instanceof DHPrivateKey) {
                DHPrivateKey k = (DHPrivateKey) key;
                return KeyFactory.getInstance("DH").generatePrivate(new DHPrivateKeySpec(JcmBigNum.big(k.getX()),
                        JcmBigNum.big(k.getParams().getP()), JcmBigNum.big(k.getParams().getG())));
            }
            if (key instanceof ECPublicKey) {
                ECPublicKey k = (ECPublicKey) key;
                java.security.spec.ECPoint w = new java.security.spec.ECPoint(new BigInteger(1, k.getPublicPoint().getX()),
                        new BigInteger(1, k.getPublicPoint().getY()));
                return pub("EC", new ECPublicKeySpec(w, ecSpec(k.getParams())));
            }
            if (key instanceof ECPrivateKey) {
                ECPrivateKey k = (ECPrivateKey) key;
                return KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(JcmBigNum.big(k.getD()),
                        ecSpec(k.getParams())));
            }
            if (key instanceof PasswordKey)
                throw new InvalidKeyException("A password key can't be used here");
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException("Invalid key: " + e.getMessage());
        }
        throw new InvalidKeyException("Unsupported key type: " + (key == null ? null : key.getClass().getName()));
    }

    private static java.security.PublicKey pub(String alg, KeySpec spec) throws GeneralSecurityException {
        return KeyFactory.getInstance(alg).generatePublic(spec);
    }

    /** The module key for a JDK public or private key. */
    static Key fromJdkKey(CryptoModule module, java.security.Key key) {
        if (key instanceof java.security.interfaces.RSAPublicKey) {
            java.security.interfaces.RSAPublicKey k = (java.security.interfaces.RSAPublicKey) key;
            return new JcmKeys.RsaPub(module, k.getModulus(), k.getPublicExponent());
        }
        if (key instanceof java.security.interfaces.RSAPrivateCrtKey) {
            java.security.interfaces.RSAPrivateCrtKey k = (java.security.interfaces.RSAPrivateCrtKey) key;
            return new JcmKeys.RsaPriv(module, k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(), k.getPrimeP(),
                    k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient(), null);
        }
        if (key instanceof java.security.interfaces.RSAPrivateKey) {
            java.security.interfaces.RSAPrivateKey k = (java.security.interfaces.RSAPrivateKey) key;
            return new JcmKeys.RsaPriv(module, k.getModulus(), null, k.getPrivateExponent(), null, null, null, null, null, null);
        }
        if (key instanceof java.security.interfaces.DSAPublicKey) {
            java.security.interfaces.DSAPublicKey k = (java.security.interfaces.DSAPublicKey) key;
            return new JcmKeys.DsaPub(module, k.getY(), pqg(k.getParams()));
        }
        if (key instanceof java.security.interfaces.DSAPrivateKey) {
            java.security.interfaces.DSAPrivateKey k = (java.security.interfaces.DSAPrivateKey) key;
            return new JcmKeys.DsaPriv(module, k.getX(), pqg(k.getParams()));
        }
        if (key instanceof javax.crypto.interfaces.DHPublicKey) {
            javax.crypto.interfaces.DHPublicKey k = (javax.crypto.interfaces.DHPublicKey) key;
            return new JcmKeys.DhPub(module, k.getY(), dh(k.getParams()));
        }
        if (key instanceof javax.crypto.interfaces.DHPrivateKey) {
            javax.crypto.interfaces.DHPrivateKey k = (javax.crypto.interfaces.DHPrivateKey) key;
            return new JcmKeys.DhPriv(module, k.getX(), dh(k.getParams()));
        }
        if (key instanceof java.security.interfaces.ECPublicKey) {
            java.security.interfaces.ECPublicKey k = (java.security.interfaces.ECPublicKey) key;
            return new JcmKeys.EcPub(module, new JcmParams.Point(k.getW(), k.getParams().getCurve().getField().getFieldSize()),
                    new JcmParams.EC(k.getParams(), curveName(k.getParams())));
        }
        if (key instanceof java.security.interfaces.ECPrivateKey) {
            java.security.interfaces.ECPrivateKey k = (java.security.interfaces.ECPrivateKey) key;
            return new JcmKeys.EcPriv(module, k.getS(), new JcmParams.EC(k.getParams(), curveName(k.getParams())));
        }
        throw new InvalidKeyException("Unsupported key type: " + key.getAlgorithm());
    }

    private static PQGParams pqg(DSAParams p) {
        return new JcmParams.DSA(p.getP(), p.getQ(), p.getG(), null, 0, null);
    }

    private static PQGParams dh(DHParameterSpec p) {
        return new JcmParams.DH(p.getP(), p.getG(), null, null, 0, p.getL());
    }

    // The JDK's curve parameters print as "secp256r1 [NIST P-256, ...]"; the library names the curve "P256".
    private static String curveName(ECParameterSpec spec) {
        String s = spec.toString();
        int end = s.indexOf(' ');
        String std = end < 0 ? s : s.substring(0, end);
        for (String n : new String[] { "P192", "P224", "P256", "P384", "P521", "K163", "K233", "K283", "K409", "K571",
                "B163", "B233", "B283", "B409", "B571" }) {
            if (curve(n).equals(std))
                return n;
        }
        return spec.getCurve().getField() instanceof ECFieldFp || spec.getCurve().getField() instanceof ECFieldF2m ? null : std;
    }

    interface Lookup<T> {
        T get(Provider provider) throws GeneralSecurityException;
    }

    /**
     * The object from the first of the JDK's providers that serves it, else from BouncyCastle. A Cipher, Mac,
     * Signature or KeyAgreement got without a provider moves on to the next provider when one rejects a key, and so
     * can reach JsafeJCE, which hands the work back here without end.
     */
    static <T> T fromJdk(Lookup<T> lookup) throws java.security.NoSuchAlgorithmException {
        for (Provider p : Security.getProviders()) {
            if (p.getName().equals("JsafeJCE"))
                continue;
            try {
                return lookup.get(p);
            } catch (GeneralSecurityException e) {
                // not served by this provider
            }
        }
        try {
            return lookup.get(BC);
        } catch (GeneralSecurityException e) {
            throw new java.security.NoSuchAlgorithmException("Neither the JDK nor BouncyCastle serves it");
        }
    }

    /** A JDK SecureRandom drawing from the module's generator; null stays null. */
    static java.security.SecureRandom jdkRandom(SecureRandom random) {
        if (random == null)
            return null;
        if (random instanceof JcmRandom)
            return ((JcmRandom) random).jdk;
        return new Adapter(random);
    }

    private static final class Adapter extends java.security.SecureRandom {
        private static final long serialVersionUID = 1L;

        Adapter(final SecureRandom random) {
            super(new SecureRandomSpi() {
                private static final long serialVersionUID = 1L;

                // The seed is dropped, so setSeed on this adapter changes nothing, unlike
                // java.security.SecureRandom, where setSeed adds the given bytes to the
                // generator's existing seed.
                protected void engineSetSeed(byte[] seed) {
                }

                protected void engineNextBytes(byte[] bytes) {
                    random.nextBytes(bytes);
                }

                // generateSeed here returns ordinary output of the module's generator, drawn
                // through nextBytes, where java.security.SecureRandom returns bytes from its own
                // seed generation algorithm.
                protected byte[] engineGenerateSeed(int numBytes) {
                    byte[] b = new byte[numBytes];
                    random.nextBytes(b);
                    return b;
                }
            }, null);
        }
    }
}
