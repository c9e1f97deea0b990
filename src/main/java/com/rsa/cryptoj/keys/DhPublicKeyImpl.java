/*
 * Presents a module Diffie-Hellman public key through the JCE DHPublicKey interface. The algorithm
 * name is fixed, KeyCodec produces the encoding, and ParamsConverter turns the module parameters
 * into a DHParameterSpec.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PublicKey;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

class DhPublicKeyImpl extends BaseKey implements DHPublicKey {
    public DhPublicKeyImpl(PublicKey key, CryptoModule module) {
        super(key, module);
    }

    @Override
    public String getAlgorithm() {
        return "DiffieHellman";
    }

    @Override
    public byte[] getEncoded() {
        return KeyCodec.encodeDhPublicKey((com.rsa.crypto.DHPublicKey) key);
    }

    @Override
    public DHParameterSpec getParams() {
        PQGParams params = ((com.rsa.crypto.DHPublicKey) key).getParams();
        // The X9.42 spec is returned only for DHParams with a non-null Q; any other parameters
        // take the plain DH conversion.
        if (params instanceof DHParams && ((DHParams) params).getQ() != null) {
            return ParamsConverter.toX942Spec(params);
        }
        return ParamsConverter.toDHSpec(params);
    }

    @Override
    public BigInteger getY() {
        // Signum 1 treats the octet string as a positive magnitude, so a set leading bit cannot
        // yield a negative y.
        return new BigInteger(1,
                              ((com.rsa.crypto.DHPublicKey) key).getY().toOctetString());
    }
}
