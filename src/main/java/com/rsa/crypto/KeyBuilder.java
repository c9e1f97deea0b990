/*
 * Each method turns raw byte arrays into a key or parameter object of this package. DSA and DH
 * keys take a PQGParams and EC keys take ECParams, so parameters are built first and passed in.
 * Key pairs are put together from keys that are already built.
 */
package com.rsa.crypto;

/**
 * Builds keys and domain parameters from their raw big-endian components.
 */
public interface KeyBuilder {
    RSAPublicKey newRSAPublicKey(byte[] modulus, byte[] publicExponent);

    /**
     * Takes only the modulus and private exponent, without the other components of the fuller
     * overload below.
     */
    RSAPrivateKey newRSAPrivateKey(byte[] modulus, byte[] privateExponent);

    /**
     * otherPrimes is an array of byte arrays, one for each further prime.
     */
    RSAPrivateKey newRSAPrivateKey(byte[] modulus, byte[] publicExponent, byte[] privateExponent, byte[] primeP, byte[] primeQ,
            byte[] exponentP, byte[] exponentQ, byte[] coefficient, byte[][] otherPrimes);

    DSAPublicKey newDSAPublicKey(byte[] publicValue, PQGParams params);

    DSAPrivateKey newDSAPrivateKey(byte[] privateValue, PQGParams params);

    DHPublicKey newDHPublicKey(byte[] publicValue, PQGParams params);

    DHPrivateKey newDHPrivateKey(byte[] privateValue, PQGParams params);

    /**
     * The public point is given as separate X and Y coordinates, not as an encoded point.
     */
    ECPublicKey newECPublicKey(byte[] pointX, byte[] pointY, ECParams params);

    ECPrivateKey newECPrivateKey(byte[] privateValue, ECParams params);

    PQGParams newPQGParams(byte[] prime, byte[] subPrime, byte[] base);

    DSAParams newDSAParams(byte[] prime, byte[] subPrime, byte[] base, byte[] seed, int counter, String digest);

    /**
     * The two DH overloads differ by seed and counter; here the counter is a byte array, while
     * newDSAParams takes an int.
     */
    DHParams newDHParams(byte[] prime, byte[] base, byte[] subPrime, int maxExponentLength);

    DHParams newDHParams(byte[] prime, byte[] base, byte[] subPrime, byte[] seed, byte[] counter, int maxExponentLength);

    /**
     * Names a curve instead of giving its components.
     */
    ECParams newECParams(String curveName);

    /**
     * Prime-field form; the overload below adds an oid and an alias.
     */
    ECParams newECParams(byte[] prime, byte[] coefficientA, byte[] coefficientB, byte[] baseX, byte[] baseY, byte[] order,
            int cofactor, byte[] seed, String curveName, int encoding);

    ECParams newECParams(byte[] prime, byte[] coefficientA, byte[] coefficientB, byte[] baseX, byte[] baseY, byte[] order,
            int cofactor, byte[] seed, String curveName, int encoding, byte[] oid, String alias);

    /**
     * Binary-field form, where fieldSize and polynomial take the place of the prime.
     */
    ECParams newECParams(int fieldSize, int[] polynomial, byte[] coefficientA, byte[] coefficientB, byte[] baseX, byte[] baseY,
            byte[] order, int cofactor, byte[] seed, String curveName, int encoding);

    ECParams newECParams(int fieldSize, int[] polynomial, byte[] coefficientA, byte[] coefficientB, byte[] baseX, byte[] baseY,
            byte[] order, int cofactor, byte[] seed, String curveName, int encoding, byte[] oid, String alias);

    /**
     * Takes length bytes of keyData starting at offset; the overload below also names the
     * algorithm.
     */
    SecretKey newSecretKey(byte[] keyData, int offset, int length);

    SecretKey newSecretKey(byte[] keyData, int offset, int length, String alg);

    PasswordKey newPasswordKey(char[] password, int offset, int length);

    KeyPair newKeyPair(PublicKey publicKey, PrivateKey privateKey);

    SecretKey recoverShamirSecretKey(byte[] modulus, byte[][] xValues, byte[][] yValues, String alg, byte[] check);
}
