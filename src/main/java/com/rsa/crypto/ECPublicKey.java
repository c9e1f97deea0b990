/*
 * A PublicKey exposing its ECPoint and the curve's ECParams.
 */
package com.rsa.crypto;

public interface ECPublicKey extends PublicKey {
    ECPoint getPublicPoint();

    ECParams getParams();
}
