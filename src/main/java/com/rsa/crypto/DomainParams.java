package com.rsa.crypto;

/**
 * Domain parameters shared by keys (PQG, DH, DSA or EC).
 */
public interface DomainParams extends AlgorithmParams {
}
