// Stand-in for a type of the native / PKCS#11 crypto module (com.rsa.crypto.ncm), which can't be had. The device is
// absent here (NativeModuleLoader reports it so), so nothing makes instances; callers only compile against it.
package com.rsa.crypto.ncm.cert;

/** The module's certificate object under the name the key store uses; its members are DeviceCert's. */
public interface NcmCertificate extends DeviceCert {
}
