// Stand-in for a type of the native / PKCS#11 crypto module (com.rsa.crypto.ncm), which can't be had. The device is
// absent here (NativeModuleLoader reports it so), so nothing makes instances; callers only compile against it.
package com.rsa.crypto.ncm.key;

import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.ncm.cert.NcmCertIterator;
import com.rsa.crypto.ncm.cert.NcmCertificate;

public interface NcmKeyBuilder extends KeyBuilder {
    NcmCertIterator findCertificates(byte[] id, String label);

    NcmKeyIterator findPrivateKeys(String alg, byte[] id, String label);

    NcmCertificate getCertificate(byte[] id);

    NcmCertificate newCertificate(byte[] encoding, int offset, int length);

    NcmPrivateKey getRSAPrivateKey(byte[] keyId);

    NcmPrivateKey getDSAPrivateKey(byte[] keyId);

    NcmPrivateKey getECPrivateKey(byte[] keyId);
}
