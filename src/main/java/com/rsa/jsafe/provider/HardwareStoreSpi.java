/*
 * Abstract operations that a device-specific hardware store supplies: iterators over the
 * certificates or keys matching the given parameters, and writes of a certificate or key under an
 * ID and label, each able to fail with HardwareStoreException.
 */
package com.rsa.jsafe.provider;

import java.security.Key;
import java.security.cert.Certificate;

/**
 * The service a hardware store implements for one kind of device.
 */
public abstract class HardwareStoreSpi {

    public abstract HardwareIterator engineCertificateIterator(HardwareStore.CertIteratorParameters iteratorParameters)
        throws HardwareStoreException;

    public abstract HardwareIterator engineKeyIterator(HardwareStore.KeyIteratorParameters iteratorParameters)
        throws HardwareStoreException;

    public abstract void setCertificate(byte[] certId, String certLabel, Certificate certificate)
        throws HardwareStoreException;

    public abstract void setKey(byte[] keyId, String label, Key key) throws HardwareStoreException;
}
