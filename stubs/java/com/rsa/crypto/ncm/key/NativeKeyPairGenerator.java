// Stand-in for a type of the native / PKCS#11 crypto module (com.rsa.crypto.ncm), which can't be had. The device is
// absent here (NativeModuleLoader reports it so), so nothing makes instances; callers only compile against it.
package com.rsa.crypto.ncm.key;

import com.rsa.crypto.KeyPairGenerator;

public interface NativeKeyPairGenerator extends KeyPairGenerator, NativeAttributeObject {
}
