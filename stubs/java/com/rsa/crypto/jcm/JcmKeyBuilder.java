// Part of the stand-in for the separately shipped Java crypto module (JCM 6.25): builds the module's keys and domain
// parameters from big-endian components; named curves ("P256", ...) come from the JDK's curve table. Shamir secret
// recovery has no JDK counterpart.
package com.rsa.crypto.jcm;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.DHPrivateKey;
import com.rsa.crypto.DHPublicKey;
import com.rsa.crypto.DSAParams;
import com.rsa.crypto.DSAPrivateKey;
import com.rsa.crypto.DSAPublicKey;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.KeyPair;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.RSAPublicKey;
import com.rsa.crypto.SecretKey;

import java.math.BigInteger;
import java.util.Arrays;

final class JcmKeyBuilder implements KeyBuilder {
    private final CryptoModule module;

    JcmKeyBuilder(CryptoModule module) {
        this.module = module;
    }

    private static BigInteger big(byte[] b) {
        return b == null ? null : new BigInteger(1, b);
    }

    public RSAPublicKey newRSAPublicKey(byte[] modulus, byte[] publicExponent) {
        return new JcmKeys.RsaPub(module, big(modulus), big(publicExponent));
    }

    public RSAPrivateKey newRSAPrivateKey(byte[] modulus, byte[] privateExponent) {
        return new JcmKeys.RsaPriv(module, big(modulus), null, big(privateExponent), null, null, null, null, null, null);
    }

    public RSAPrivateKey newRSAPrivateKey(byte[] modulus, byte[] publicExponent, byte[] privateExponent, byte[] primeP,
            byte[] primeQ, byte[] exponentP, byte[] exponentQ, byte[] coefficient, byte[][] otherPrimes) {
        BigInteger[] others = null;
        if (otherPrimes != null) {
            others = new BigInteger[otherPrimes.length];
            for (int i = 0; i < others.length; i++)
                others[i] = big(otherPrimes[i]);
        }
        return new JcmKeys.RsaPriv(module, big(modulus), big(publicExponent), big(privateExponent), big(primeP), big(primeQ),
                big(exponentP), big(exponentQ), big(coefficient), others);
    }

    public DSAPublicKey newDSAPublicKey(byte[] publicValue, PQGParams params) {
        return new JcmKeys.DsaPub(module, big(publicValue), params);
    }

    public DSAPrivateKey newDSAPrivateKey(byte[] privateValue, PQGParams params) {
        return new JcmKeys.DsaPriv(module, big(privateValue), params);
    }

    public DHPublicKey newDHPublicKey(byte[] publicValue, PQGParams params) {
        return new JcmKeys.DhPub(module, big(publicValue), params);
    }

    public DHPrivateKey newDHPrivateKey(byte[] privateValue, PQGParams params) {
        return new JcmKeys.DhPriv(module, big(privateValue), params);
    }

    public ECPublicKey newECPublicKey(byte[] pointX, byte[] pointY, ECParams params) {
        int len = (params.getFieldSize() + 7) / 8;
        return new JcmKeys.EcPub(module, new JcmParams.Point(JcmParams.fixed(big(pointX), len), JcmParams.fixed(big(pointY), len)),
                params);
    }

    public ECPrivateKey newECPrivateKey(byte[] privateValue, ECParams params) {
        return new JcmKeys.EcPriv(module, big(privateValue), params);
    }

    public PQGParams newPQGParams(byte[] prime, byte[] subPrime, byte[] base) {
        return new JcmParams.PQG(big(prime), big(subPrime), big(base));
    }

    public DSAParams newDSAParams(byte[] prime, byte[] subPrime, byte[] base, byte[] seed, int counter, String digest) {
        return new JcmParams.DSA(big(prime), big(subPrime), big(base), seed, counter, digest);
    }

    public DHParams newDHParams(byte[] prime, byte[] base, byte[] subPrime, int maxExponentLength) {
        return new JcmParams.DH(big(prime), big(base), big(subPrime), null, 0, maxExponentLength);
    }

    public DHParams newDHParams(byte[] prime, byte[] base, byte[] subPrime, byte[] seed, byte[] counter, int maxExponentLength) {
        return new JcmParams.DH(big(prime), big(base), big(subPrime), seed, counter == null ? 0 : big(counter).intValue(),
                maxExponentLength);
    }

    public ECParams newECParams(String curveName) {
        return JcmJdk.namedCurve(curveName);
    }

    public ECParams newECParams(byte[] prime, byte[] coefficientA, byte[] coefficientB, byte[] baseX, byte[] baseY, byte[] order,
            int cofactor, byte[] seed, String curveName, int encoding) {
        return JcmParams.explicitCurve(big(prime), 0, null, coefficientA, coefficientB, baseX, baseY, order, cofactor, seed,
                curveName);
    }

    /** EcKeyFactory, the caller, fills the last four with the curve digest, generator type, generator seed and digest. */
    public ECParams newECParams(byte[] prime, byte[] coefficientA, byte[] coefficientB, byte[] baseX, byte[] baseY, byte[] order,
            int cofactor, byte[] seed, String digest, int generatorType, byte[] baseSeed, String baseDigest) {
        return JcmParams.explicitCurve(big(prime), 0, null, coefficientA, coefficientB, baseX, baseY, order, cofactor, seed,
                null).verifiable(digest, baseSeed, baseDigest);
    }

    public ECParams newECParams(int fieldSize, int[] polynomial, byte[] coefficientA, byte[] coefficientB, byte[] baseX,
            byte[] baseY, byte[] order, int cofactor, byte[] seed, String curveName, int encoding) {
        return JcmParams.explicitCurve(null, fieldSize, polynomial, coefficientA, coefficientB, baseX, baseY, order, cofactor,
                seed, curveName);
    }

    public ECParams newECParams(int fieldSize, int[] polynomial, byte[] coefficientA, byte[] coefficientB, byte[] baseX,
            byte[] baseY, byte[] order, int cofactor, byte[] seed, String digest, int generatorType, byte[] baseSeed,
            String baseDigest) {
        return JcmParams.explicitCurve(null, fieldSize, polynomial, coefficientA, coefficientB, baseX, baseY, order, cofactor,
                seed, null).verifiable(digest, baseSeed, baseDigest);
    }

    public SecretKey newSecretKey(byte[] keyData, int offset, int length) {
        return newSecretKey(keyData, offset, length, "");
    }

    public SecretKey newSecretKey(byte[] keyData, int offset, int length, String alg) {
        return new JcmKeys.Secret(module, Arrays.copyOfRange(keyData, offset, offset + length), alg);
    }

    public PasswordKey newPasswordKey(char[] password, int offset, int length) {
        return new JcmKeys.Password(module, Arrays.copyOfRange(password, offset, offset + length));
    }

    public KeyPair newKeyPair(PublicKey publicKey, PrivateKey privateKey) {
        return new JcmKeys.Pair(publicKey, privateKey);
    }

    public SecretKey recoverShamirSecretKey(byte[] modulus, byte[][] xValues, byte[][] yValues, String alg, byte[] check) {
        // This stub always throws, so no key is ever rebuilt from the shares; the library's method
        // instead recovers the shared secret key from the given x and y share values.
        throw new NoSuchAlgorithmException("Shamir secret sharing not supported");
    }
}
