/*
 * A PrivateKey exposing D as a BigNum and the curve's ECParams.
 */
package com.rsa.crypto;

public interface ECPrivateKey extends PrivateKey {
    BigNum getD();

    ECParams getParams();
}
