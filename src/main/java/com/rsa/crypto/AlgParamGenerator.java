/*
 * Generates algorithm parameters after initGen, or checks given ones after initVerify.
 */
package com.rsa.crypto;

public interface AlgParamGenerator {
    void initGen(AlgorithmParams params, SecureRandom random);

    AlgorithmParams generate();

    void initVerify(AlgorithmParams params, SecureRandom random);

    boolean verify();
}
