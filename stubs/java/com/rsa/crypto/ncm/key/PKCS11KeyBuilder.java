// Stand-in for a type of the native / PKCS#11 crypto module (com.rsa.crypto.ncm), which can't be had. The device is
// absent here (NativeModuleLoader reports it so), so nothing makes instances; callers only compile against it.
package com.rsa.crypto.ncm.key;

import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;

public interface PKCS11KeyBuilder extends KeyBuilder {
    PrivateKey getRSAPrivateKey(byte[] keyId);

    PublicKey getRSAPublicKey(byte[] keyId);

    PrivateKey getDSAPrivateKey(byte[] keyId);

    PublicKey getDSAPublicKey(byte[] keyId);

    PrivateKey getECPrivateKey(byte[] keyId);

    PublicKey getECPublicKey(byte[] keyId);

    PrivateKey privateKeyFromToken(byte[] token);

    PublicKey publicKeyFromToken(byte[] token);
}
