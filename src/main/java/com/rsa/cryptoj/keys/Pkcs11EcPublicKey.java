package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PublicKey;
import com.rsa.jsafe.provider.PKCS11Key;

final class Pkcs11EcPublicKey extends EcJcaPublicKey implements PKCS11Key {

    public Pkcs11EcPublicKey(PublicKey key, CryptoModule module) {
        super(key, module);
    }

    @Override
    public void delete() {
        // Device failures are rethrown as unchecked SecurityException because the PKCS11Key method
        // declares no checked exception.
        com.rsa.crypto.ncm.key.DeviceKey key11 = (com.rsa.crypto.ncm.key.DeviceKey) key;
        try {
            key11.deleteKeyFromDevice();
        } catch (CryptoException e) {
            throw new SecurityException(e);
        }
    }

    @Override
    public byte[] getEncoded() {
        return PKCS11Keys.encodeKeyIfMissing(super.getEncoded(), this);
    }

    @Override
    public String getFormat() {
        // When the device gives no encoding, the format reports "PKCS11Key" in place of the X.509
        // format.
        if (super.getEncoded() != null) {
            return super.getFormat();
        }
        return "PKCS11Key";
    }

    @Override
    public byte[] getKeyId() {
        com.rsa.crypto.ncm.key.DeviceKey key11 = (com.rsa.crypto.ncm.key.DeviceKey) key;
        try {
            // The device key ID is wrapped with a fixed type and fixed options.
            return KeyIdCodec.encodeKeyId(key11.getKeyID(),
                                KeyIdCodec.KEY_TYPE,
                                KeyIdCodec.KEY_OPTIONS);
        } catch (CryptoException e) {
            throw new SecurityException(e);
        }
    }

    @Override
    public byte[] getManufacturerId() {
        return ((com.rsa.crypto.ncm.key.DeviceKey) key).getManufacturerID();
    }
    
}
