/*
 * Exposes a module EC public key through the JCE ECPublicKey interface, casting the wrapped key on
 * each call. The encoding goes through KeyCodec and the parameters through ParamsConverter.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.ECPoint;
import com.rsa.crypto.PublicKey;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;

/**
 * JCE EC public key over a module key. (ECPublicKeyImpl is the JSAFE one.)
 */
class EcJcaPublicKey extends BaseKey implements java.security.interfaces.ECPublicKey {
    EcJcaPublicKey(PublicKey key, CryptoModule module) {
        super(key, module);
    }

    @Override
    public byte[] getEncoded() {
        return KeyCodec.encodeEcPublicKey((com.rsa.crypto.ECPublicKey) key);
    }

    @Override
    public ECParameterSpec getParams() {
        return ParamsConverter.toECSpec(((com.rsa.crypto.ECPublicKey) key).getParams());
    }

    @Override
    public java.security.spec.ECPoint getW() {
        ECPoint point = ((com.rsa.crypto.ECPublicKey) key).getPublicPoint();
        // The module point gives its coordinates as byte arrays, read here as unsigned big-endian.
        // For example, a first byte of 0x80 still yields a positive coordinate.
        return new java.security.spec.ECPoint(new BigInteger(1, point.getX()), new BigInteger(1, point.getY()));
    }
}
