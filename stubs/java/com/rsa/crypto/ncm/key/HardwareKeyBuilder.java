// Stand-in for a type of the native / PKCS#11 crypto module (com.rsa.crypto.ncm), which can't be had. The device is
// absent here (NativeModuleLoader reports it so), so nothing makes instances; callers only compile against it.
package com.rsa.crypto.ncm.key;

import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.ncm.cert.CertIterator;
import com.rsa.crypto.ncm.cert.DeviceCert;

public interface HardwareKeyBuilder extends KeyBuilder {
    CertIterator newCertIterator(byte[] id, String label);

    DeviceCert newCertificate(byte[] encoding, int offset, int length);

    KeyIterator newKeyIterator(String alg, byte[] id, String label);
}
