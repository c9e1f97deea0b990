package com.rsa.jsafe.provider;

import java.security.Key;

/**
 * A key held on a PKCS #11 device, named by the device's manufacturer ID and the key's ID.
 */
public interface PKCS11Key extends Key {

    byte[] getManufacturerId();

    /**
     * Together with the manufacturer ID, this names the key on the device.
     */
    byte[] getKeyId();

    /** Deletes the key from the device. */
    void delete();
}
