package com.rsa.crypto;

/**
 * Domain parameters given as the three BigNum values P, Q and G.
 */
public interface PQGParams extends DomainParams {
    BigNum getP();

    BigNum getQ();

    BigNum getG();
}
