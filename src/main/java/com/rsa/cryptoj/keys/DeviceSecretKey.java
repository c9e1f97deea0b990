/*
 * Wraps a device-held module key as a JCE secret key that carries an algorithm name given by the
 * caller. Deletion, the key ID and the manufacturer ID all come from the wrapped key. getKeyId
 * re-encodes the ID with a header and a type marker chosen by algorithm. When the wrapped key
 * exports no encoding, getFormat reports "PKCS11Key" and getEncoded falls back to
 * PKCS11Keys.encodeKeyIfMissing.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.SecretKey;
import com.rsa.jsafe.provider.PKCS11Key;

public class DeviceSecretKey extends BaseSecretKey implements PKCS11Key {

    private final String algorithm;

    public DeviceSecretKey(SecretKey s, String algorithm) {
        super(s);
        this.algorithm = algorithm;
    }

    @Override
    public void delete() {
        com.rsa.crypto.ncm.key.j key = (com.rsa.crypto.ncm.key.j) this.key;
        try {
            key.deleteKeyFromDevice();
        } catch (CryptoException e) {
            // The checked CryptoException is wrapped in an unchecked SecurityException, since this
            // method declares no checked exceptions.
            throw new SecurityException(e);
        }
    }

    @Override
    public String getAlgorithm() {
        return algorithm;
    }

    @Override
    public byte[] getEncoded() {
        return PKCS11Keys.encodeKeyIfMissing(super.getEncoded(), this);
    }

    @Override
    public String getFormat() {
        return (super.getEncoded() != null) ? super.getFormat() : "PKCS11Key";
    }

    @Override
    public byte[] getKeyId() {
        com.rsa.crypto.ncm.key.j key = (com.rsa.crypto.ncm.key.j) this.key;
        try {
            byte[] bytes = key.getKeyID();
            // AES keys get their own type marker; every other algorithm shares one
            byte[] oi = (algorithm.equals("AES")) ? KeyIdCodec.AES_TYPE : KeyIdCodec.GENERIC_TYPE;
            return KeyIdCodec.encodeKeyId(bytes, KeyIdCodec.HEADER, oi);
        } catch (CryptoException e) {
            throw new SecurityException(e);
        }
    }

    @Override
    public byte[] getManufacturerId() {
        com.rsa.crypto.ncm.key.j key = (com.rsa.crypto.ncm.key.j) this.key;
        return key.getManufacturerID();
    }
}
