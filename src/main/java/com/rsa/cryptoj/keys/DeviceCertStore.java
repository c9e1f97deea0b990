/*
 * Lists the certificates held on a device as a CertStore. It walks the certificate iterator of the
 * device key builder, parses each encoding through a certificate cache and keeps those the
 * selector accepts. The constructor fixes the key builder once: it first unwraps an
 * ObservedCryptoModule to its delegate, and the builder must be a DeviceKeyBuilder because it is
 * cast to that type. CRL lookup is not supported.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.ncm.cert.DeviceCertificateImpl;
import com.rsa.crypto.ncm.cert.DeviceCertificateIterator;
import com.rsa.crypto.ncm.key.DeviceKeyBuilder;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * DeviceCertStore provides a cert store ({@link java.security.cert.CertStore}) using certs stored on the
 * device certificate storage as the storage back-end. CertStore implementations provide the underlying mechanism for locating 
 * and retrieving X.509 certificates and CRLs.
 */
public class DeviceCertStore extends CertStoreSpi {

	private final SecurityContext provider;
	private final List extras;
	private final DeviceKeyBuilder keyBuilder;


	public DeviceCertStore(CertStoreParameters parameters, SecurityContext c, List e, CryptoModule module) 
			throws InvalidAlgorithmParameterException {
		super(parameters);
		this.provider = c;
		this.extras = e;
		if (module instanceof ObservedCryptoModule) {
			module = ((ObservedCryptoModule)module).getDelegate();
		}
		this.keyBuilder = (DeviceKeyBuilder)module.getKeyBuilder();
	}

	/**
	 * This store holds no CRLs, so every call throws.
	 */
	public Collection engineGetCRLs(CRLSelector selector) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Synchronized so only one thread walks this store's device iterator at a time; a null
	 * selector keeps every certificate, and the returned list keeps duplicates.
	 */
	public synchronized Collection engineGetCertificates(CertSelector selector) 
			throws CertStoreException {
		List certs = new ArrayList();
		try {
			DeviceCertificateIterator i = keyBuilder.findCertificates(null, null);
			while(i.hasNext()) {
				DeviceCertificateImpl c = (DeviceCertificateImpl)i.next();
				// Certificates are parsed through a cache in the parse mode given by
				// CipherProvider.allowed.
				X509CertImpl cert = CertificateParser.parseCached(provider, CipherProvider.allowed, ByteBuffer.wrap(c.getEncoded()));
				
				if(selector != null && selector.match(cert) || selector == null){
					certs.add(cert);
				}
			}
			// The iterator's sensitive data is cleared once the walk finishes, before the list is
			// returned.
			i.clearSensitiveData();
			return certs;
		} catch (CryptoException e) {
			// Lookup failures and decoding failures both become CertStoreException with the cause
			// kept, and one bad encoding ends the whole call.
			throw new CertStoreException("Error finding certificates on the device.",e);
		} catch (CertificateException e) {
			throw new CertStoreException("Unable to decode certificate on the device.",e);
		} 
	}
}
