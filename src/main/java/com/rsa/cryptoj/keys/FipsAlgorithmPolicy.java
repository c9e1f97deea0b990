/*
 * Enforces FIPS140-mode algorithm rules. Notification callbacks reject disallowed algorithm names
 * by throwing SecurityException. The check methods reject undersized or weak keys and parameters
 * with InvalidKeyException or InvalidAlgorithmParameterException. Several callbacks split
 * slash-separated algorithm strings and route digest parts through onMessageDigest, so overriding
 * that one method changes digest rules for MACs and signatures as well.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.BigNum;
import com.rsa.crypto.DHPrivateKey;
import com.rsa.crypto.DSAPrivateKey;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.RSAPublicKey;
import com.rsa.crypto.SecretKey;
import com.rsa.jsafe.provider.X942DHParameterSpec;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.DSAParameterSpec;

import javax.crypto.spec.DHParameterSpec;

public class FipsAlgorithmPolicy implements AlgorithmPolicy {
    private static final long serialVersionUID = 7126078004903147652L;
    private final Device device;
    /**
     * Smallest RSA public exponent accepted by checkKeyGenParams.
     */
    private static final BigInteger MIN_PUBLIC_EXPONENT = new BigInteger("65537");

    // Minimum key sizes in bits accepted in FIPS140 mode.
    private static final int MIN_RSA_BITS = 2048;
    /**
     * For EC and DSA the size compared is that of the group order or subprime, not that of the
     * field or prime.
     */
    private static final int MIN_EC_ORDER_BITS = 224;
    private static final int MIN_DSA_Q_BITS = 224;
    private static final int MIN_DH_Q_BITS = 224;

    private static final String algorithmNotAllowedMessage = "Algorithm not allowable in FIPS140 mode: ";

    public FipsAlgorithmPolicy(Device device) {
        this.device = device;
    }

    @Override
    public SecurityContext getContext() {
        // Each call builds a new FIPS140 user-role context.
        return SecurityContext.create(SecurityContext.MODE_FIPS140, SecurityContext.ROLE_USER);
    }

    @Override
    public void checkKeyGenParams(AlgInputParams params) throws InvalidAlgorithmParameterException {
        // Reads three entries from the parameter map. Only 2048- and 3072-bit moduli pass, so 4096
        // is rejected. pubExp is read as an unsigned big-endian integer: an exponent of 3 fails
        // and 65537 passes. A keyType of 3 is refused.
        int keyBits = (Integer) params.get("keyBits");
        BigInteger pubExp = new BigInteger(1, (byte[]) params.get("pubExp"));
        int keyType = (Integer) params.get("keyType");
        switch (keyBits) {
        case 2048:
        case 3072:
            break;
        default:
            throw new InvalidAlgorithmParameterException("Accepted RSA modulus lengths are 2048 and 3072.");
        }

        if (pubExp.compareTo(MIN_PUBLIC_EXPONENT) < 0) {
            throw new InvalidAlgorithmParameterException("Public exponent must be greater than 65536");
        }

        if (keyType == 3) {
            throw new InvalidAlgorithmParameterException("Strong RSA key pair generation requires 2 primes");
        }

    }

    @Override
    public void checkSigningKey(PrivateKey key) {
        // The algorithm is chosen by exact, case-sensitive name. Keys other than RSA, DSA and EC
        // pass unchecked. RSA is measured by the modulus, DSA by q and EC by the curve order.
        if (key.getAlg().equals("RSA")) {
            int bitLength = ((RSAPrivateKey) key).getN().getBitLength();
            if (bitLength < MIN_RSA_BITS) {
                throw new InvalidKeyException("Invalid RSA key for signing; n (" + bitLength + ") < " + MIN_RSA_BITS);
            }
        } else {
            if (key.getAlg().equals("DSA")) {
                int bitLength = ((DSAPrivateKey) key).getParams().getQ().getBitLength();
                if (bitLength < MIN_DSA_Q_BITS) {
                    throw new InvalidKeyException(
                            "Invalid DSA key for signing; q (" + bitLength + ")  < " + MIN_DSA_Q_BITS);
                }
            } else {
                if (key.getAlg().equals("EC")) {
                    int bitLength = ((ECPrivateKey) key).getParams().getOrder().getBitLength();
                    if (bitLength < MIN_EC_ORDER_BITS) {
                        throw new InvalidKeyException(
                                "Invalid EC key for signing; order n (" + bitLength + ") < " + MIN_EC_ORDER_BITS);
                    }
                }
            }
        }
    }

    @Override
    public void checkPrivateKeySize(PrivateKey key) {
        // Matches RSA and DH by exact name but EC by prefix, so any name starting with "EC" is
        // cast to ECPrivateKey. Other algorithms, DSA among them, return without a size check
        // here.
        String algId;
        BigNum b;
        if (key.getAlg().equals("RSA")) {
            b = ((RSAPrivateKey) key).getN();
            algId = "RSA";
        } else if (key.getAlg().startsWith("EC")) {
            b = ((ECPrivateKey) key).getParams().getOrder();
            algId = "EC";
        } else if (key.getAlg().equals("DH")) {
            b = ((DHPrivateKey) key).getParams().getQ();
            algId = "DH";
        } else {
            return;
        }
        // For example, a 1024-bit RSA modulus throws with "n (1024) < 2048".
        checkKeySize(algId, b.getBitLength());
    }

    @Override
    public void checkPublicKeySize(PublicKey key) {
        // Same selection as checkPrivateKeySize but without DH, so DH public keys are not
        // size-checked.
        String algId;
        BigNum b;
        if (key.getAlg().equals("RSA")) {
            b = ((RSAPublicKey) key).getN();
            algId = "RSA";
        } else if (key.getAlg().startsWith("EC")) {
            b = ((ECPublicKey) key).getParams().getOrder();
            algId = "EC";
        } else {
            return;
        }
        checkKeySize(algId, b.getBitLength());
    }

    /**
     * An algorithm id other than RSA, EC or DH passes silently. The limits are the class
     * constants: 2048, 224 and 224 bits.
     */
    private void checkKeySize(String alg, int keySizeInBits) {
        if (alg.equals("RSA")) {
            if (keySizeInBits < MIN_RSA_BITS) {
                throw new InvalidKeyException(
                        "Invalid RSA key for encrypting; n (" + keySizeInBits + ") < " + MIN_RSA_BITS);
            }
        } else {
            if (alg.equals("EC")) {
                if (keySizeInBits < MIN_EC_ORDER_BITS) {
                    throw new InvalidKeyException("Invalid EC key for encrypting; order n (" + keySizeInBits + ") < "
                            + MIN_EC_ORDER_BITS);
                }
            } else {
                if (alg.equals("DH")) {
                    if (keySizeInBits < MIN_DH_Q_BITS) {
                        throw new InvalidKeyException("Invalid DH key for encrypting; subprime q (" + keySizeInBits
                                + ") < " + MIN_DH_Q_BITS);
                    }
                }
            }
        }
    }

    private boolean isWeakTripleDesKey(SecretKey sk) {
        // For a 24-byte key K1|K2|K3 the three comparisons test K1 against K3, K1 against K2, and
        // K2 against K3. Any equal pair marks the key weak.
        boolean k1k2 = ByteUtil.regionEquals(sk.getKeyData(), 0, 8, sk.getKeyData(), sk.getKeyData().length - 8, 8);
        boolean k2k3 = ByteUtil.regionEquals(sk.getKeyData(), 0, 8, sk.getKeyData(), 8, 8);
        boolean k3k1 = ByteUtil.regionEquals(sk.getKeyData(), 8, 8, sk.getKeyData(), sk.getKeyData().length - 8, 8);
        return k2k3 || k3k1 || k1k2;
    }

    @Override
    public void checkSecretKey(SecretKey sk) {
        // A null key or a key without an algorithm name is accepted without checks.
        if (sk == null) {
            return;
        }
        if (sk.getAlg() == null) {
            return;
        }
        // Only the exact name "DESede" gets the weak-key test.
        if (sk.getAlg().equals("DESede")) {
            if (isWeakTripleDesKey(sk)) {
                throw new InvalidKeyException("Invalid Triple DES key for encrypting");
            }
        }
    }

    @Override
    public void onMac(String alg) {
        // With a slash, the second part is treated as the MAC's digest, so "HMAC/MD5" is judged as
        // MD5. A single-part name is rejected only when it is Poly1305.
        String[] parts = alg.split("/");
        if (parts.length > 1) {
            onMessageDigest(parts[1]);
            return;
        }
        if (parts[0].equalsIgnoreCase("Poly1305")) {
            throw new SecurityException(algorithmNotAllowedMessage + alg);
        }
    }

    @Override
    public void onMessageDigest(String alg) {
        // MD5 passes only when JceTrustCheck.isCallerTrusted() returns true. Otherwise MD5, MD2
        // and RIPEMD160 are rejected and every other digest name passes.
        if (("MD5".equalsIgnoreCase(alg)) && JceTrustCheck.isCallerTrusted()) {
            return;
        }
        if ("MD5".equalsIgnoreCase(alg) || "MD2".equalsIgnoreCase(alg) || "RIPEMD160".equalsIgnoreCase(alg)) {
            throw new SecurityException(algorithmNotAllowedMessage + alg);
        }
    }

    @Override
    public void onSymmetricCipher(String alg) {
        // A name with more than four slash parts is checked at its fourth part: "a/b/c/DES/CBC"
        // tests "DES". Shorter names are checked at their first part. A second part of BPS is
        // refused in either case.
        String[] parts = alg.split("/");
        int offset;
        if (parts.length > 4)
            offset = 3;
        else
            offset = 0;
        if ("DES".equalsIgnoreCase(parts[offset]) || "DESX".equalsIgnoreCase(parts[offset])
                || "RC2".equalsIgnoreCase(parts[offset]) || "RC4".equalsIgnoreCase(parts[offset])
                || "RC5".equalsIgnoreCase(parts[offset]) || "ChaCha20".equalsIgnoreCase(parts[offset])
                || "ChaCha20-Poly1305".equalsIgnoreCase(parts[offset])
                || (parts.length > 1 && "BPS".equalsIgnoreCase(parts[1]))) {
            throw new SecurityException(algorithmNotAllowedMessage + alg);
        }
    }

    @Override
    public void onAsymmetricCipher(String alg) {
        String[] parts = alg.split("/");
        // Only the first part is checked, so "ECIES/..." is rejected whatever follows.
        if ("ECIES".equalsIgnoreCase(parts[0])) {
            throw new SecurityException(algorithmNotAllowedMessage + alg);
        }
    }

    /**
     * This and the other empty callbacks place no restriction in FIPS140 mode.
     */
    @Override
    public void onKeyAgreement(String alg) {
    }

    @Override
    public void onKeyGenerator(String alg) {
    }

    @Override
    public void onSignature(String alg) {
        // The first part is treated as a digest. A four-part name also has its last part checked,
        // for example "x/y/z/MD5".
        String[] parts = alg.split("/");
        onMessageDigest(parts[0]);
        if (parts.length == 4) {
            onMessageDigest(parts[3]);
        }
    }

    @Override
    public void onKdf(String alg) {
        String[] parts = alg.split("/");
        if ("scrypt".equalsIgnoreCase(parts[0])) {
            throw new SecurityException(algorithmNotAllowedMessage + alg);
        }

    }

    @Override
    public void onKeyPairGenerator(String alg) {

    }

    @Override
    public void onPublicKey(String alg) {

    }

    @Override
    public void onSecureRandom(String alg) {
        // Exact, case-insensitive match; other random generators pass.
        if (alg.equalsIgnoreCase("FIPS186Random")) {
            throw new SecurityException(algorithmNotAllowedMessage + alg);
        }
    }

    @Override
    public void onSecretKey(String alg) {

    }

    @Override
    public void onParameters(String alg) {
    }

    @Override
    public void onParamGenerator(String alg) {
    }

    @Override
    public void onKeyWrapCipher(String alg) {
    }

    @Override
    public void onPrivateKey(String alg) {
    }

    @Override
    public void onKeyConfirmation(String alg) {
    }

    public void checkLegacyAlgorithm(String algId) {
    }

    @Override
    public void checkSha1(String algId) {
        // Case-sensitive prefix test: "SHA1withRSA" is rejected, while "SHA256" and "SHA-1" pass.
        if (!algId.startsWith("SHA1")) {
            return;
        }
        throw new SecurityException(algorithmNotAllowedMessage + algId);
    }

    @Override
    public void checkDhDomainParams(AlgInputParams params) throws InvalidAlgorithmParameterException {
        // pSmall stays null for a plain DHParameterSpec, so only p is checked in that case. The
        // instanceof order decides the branch for a spec that matches more than one type.
        BigInteger pBig, pSmall = null;
        Object domainParams = params.get("domainParams");
        if (domainParams instanceof X942DHParameterSpec) {
            X942DHParameterSpec dhParamsGm = (X942DHParameterSpec) domainParams;
            pBig = dhParamsGm.getP();
            pSmall = dhParamsGm.getQ();
        } else if (domainParams instanceof DSAParameterSpec) {
            DSAParameterSpec dhParamsDsa = (DSAParameterSpec) domainParams;
            pBig = dhParamsDsa.getP();
            pSmall = dhParamsDsa.getQ();
        } else if (domainParams instanceof DHParameterSpec) {
            DHParameterSpec dhParams = (DHParameterSpec) domainParams;
            pBig = dhParams.getP();
        } else {
            throw new InvalidAlgorithmParameterException("Unrecognized parameter instance");
        }
        // For example, a 1024-bit p is rejected. A 2048-bit p with a 160-bit q passes here but
        // fails the subprime check below. keyAlg appears only in the messages.
        if (pBig.bitLength() < 2048) {
            throw new InvalidAlgorithmParameterException("Accepted " + params.get("keyAlg")
                    + " prime length is 2048 or higher");
        }
        if (pSmall != null) {
            if (pSmall.bitLength() < MIN_DH_Q_BITS)
                throw new InvalidAlgorithmParameterException("Accepted " + params.get("keyAlg")
                        + " sub-prime length is 224 or higher");
        }
    }
}
