/*
 * A PrivateKey exposing the value X and its PQG parameters.
 */
package com.rsa.crypto;

public interface DHPrivateKey extends PrivateKey {
    BigNum getX();

    PQGParams getParams();
}
