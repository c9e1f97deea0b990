/*
 * An RSA public key on a PKCS #11 device: delete removes it from the device, and when the
 * superclass has no encoding, getEncoded asks PKCS11Keys for one.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PublicKey;
import com.rsa.jsafe.provider.PKCS11Key;

final class Pkcs11RsaPublicKey extends RsaJcaPublicKey implements PKCS11Key {

    public Pkcs11RsaPublicKey(PublicKey key, String algorithm, CryptoModule module) {
        super(key, algorithm, module);
    }

    @Override
    public void delete() {
        PKCS11Keys.deleteFromDevice(key);
    }

    @Override
    public byte[] getEncoded() {
        return PKCS11Keys.encodeKeyIfMissing(super.getEncoded(), this);
    }

    @Override
    public String getFormat() {
        // Tests the superclass encoding, not this class's getEncoded, so a key encoded only by
        // PKCS11Keys still reports "PKCS11Key".
        if (super.getEncoded() != null) {
            return super.getFormat();
        }
        return "PKCS11Key";
    }

    @Override
    public byte[] getKeyId() {
        return PKCS11Keys.deviceKeyId(key, KeyIdCodec.KEY_TYPE, KeyIdCodec.KEY_OPTIONS);
    }

    @Override
    public byte[] getManufacturerId() {
        return PKCS11Keys.manufacturerId(key);
    }
    
}
