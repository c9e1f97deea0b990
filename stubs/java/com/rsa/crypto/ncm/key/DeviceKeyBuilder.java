// Stand-in for a type of the native / PKCS#11 crypto module (com.rsa.crypto.ncm), which can't be had. The device is
// absent here (NativeModuleLoader reports it so), so nothing makes instances; callers only compile against it.
package com.rsa.crypto.ncm.key;

import com.rsa.crypto.Key;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.ncm.cert.DeviceCertificateIterator;

public interface DeviceKeyBuilder extends KeyBuilder {
    DeviceCertificateIterator findCertificates(byte[] id, String label);

    Key loadKey(byte[] keyId);

    PublicKey loadPublicKey(byte[] keyId);

    Key loadPrivateKeyPrimary(byte[] keyId);

    Key loadPrivateKeySecondary(byte[] keyId);

    Key loadPrivateKeyOther(byte[] keyId);

    Key loadPublicKeyPrimary(byte[] keyId);

    Key loadPublicKeySecondary(byte[] keyId);

    Key loadPublicKeyOther(byte[] keyId);
}
