/*
 * Presents a module Diffie-Hellman private key through the JCE DHPrivateKey interface. The
 * algorithm name is fixed, the encoding is delegated to KeyCodec, and the domain parameters are
 * converted by ParamsConverter.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PrivateKey;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;

class DhPrivateKeyImpl2 extends AbstractPrivateKey implements DHPrivateKey {
    DhPrivateKeyImpl2(PrivateKey key, CryptoModule module) {
        super(key, module);
    }

    @Override
    public String getAlgorithm() {
        return "DiffieHellman";
    }

    @Override
    public byte[] getEncoded() {
        return KeyCodec.encodeDhPrivateKey((com.rsa.crypto.DHPrivateKey) key);
    }

    @Override
    public DHParameterSpec getParams() {
        PQGParams params = ((com.rsa.crypto.DHPrivateKey) key).getParams();
        // When the parameters are DHParams carrying a subgroup order Q, the X9.42 form is used;
        // otherwise the plain DH spec is used.
        if (params instanceof DHParams && params.getQ() != null) {
            return ParamsConverter.toX942Spec(params);
        }
        return ParamsConverter.toDHSpec(params);
    }

    @Override
    public BigInteger getX() {
        // Signum 1 reads the octets as an unsigned magnitude, so a set high bit does not make x
        // negative.
        return new BigInteger(1,
                              ((com.rsa.crypto.DHPrivateKey) key).getX().toOctetString());
    }
}
