package com.rsa.cryptoj.keys;

/**
 * A protection scheme that computes and checks the protection value over the protected bytes of a
 * CMP message.
 */
interface ProtectionAlgorithm {

    /**
     * @return The AlgorithmIdentifier identifying the protection algorithm.
     */
    Asn1Value toAlgorithmIdentifier();

    /**
     * Computes the protection value over the given bytes.
     *
     * @param prot The bytes to protect.
     * @return The protection.
     */
    byte[] protect(byte[] prot);

    boolean verify(byte [] data, byte [] mac);

}
