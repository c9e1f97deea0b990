// Stand-in for a type of the native / PKCS#11 crypto module (com.rsa.crypto.ncm), which can't be had. The device is
// absent here (NativeModuleLoader reports it so), so nothing makes instances; callers only compile against it.
package com.rsa.crypto.ncm.key;

import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;

/** Loads DSA and EC keys from their device tokens (obfuscated names kept by their callers). */
public interface e extends KeyBuilder {
    PublicKey d(byte[] token);

    PrivateKey e(byte[] token);

    PrivateKey g(byte[] token);
}
