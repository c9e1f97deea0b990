package com.rsa.cryptoj.keys;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * CollectionCertStore provides a cert store ({@link java.security.cert.CertStore}) using in-memory certificate collections as 
 * the storage back-end. CertStore implementations provide the underlying mechanism for locating and retrieving X.509 certificates 
 * and CRLs. The collection passed in the parameters is copied when the store is constructed.
 */
public class CollectionCertStore extends CertStoreSpi {

	private static final String WRONG_PARAMS_MESSAGE = "The specified parameters must be of type CollectionCertStoreParameters";
	
	/** Collection of certificates and CRLs held by the CertStore */
	private final Collection certificates;
	
	/**
	 * Constructs an instance of this CertStore from the specified CertStoreParameters that must be of type
	 * CollectionCertStoreParameters.
	 */
	public CollectionCertStore(CertStoreParameters parameters) 
			throws InvalidAlgorithmParameterException {
		this(parameters, FipsContextHolder.getContext());
	}

	/**
	 * Constructs an instance of this CertStore from the specified CertStoreParameters that must be of type
	 * CollectionCertStoreParameters.
	 */
	public CollectionCertStore(CertStoreParameters parameters, SecurityContext c) 
			throws InvalidAlgorithmParameterException {
		super(parameters);
		if (!(parameters instanceof CollectionCertStoreParameters)) {
			throw new InvalidAlgorithmParameterException(
					WRONG_PARAMS_MESSAGE);
		}
		CollectionCertStoreParameters ccsp = (CollectionCertStoreParameters) parameters;   
		// The collection is copied, so later changes to the caller's collection do not affect this
		// store.
		this.certificates = new ArrayList(ccsp.getCollection());
	}

	/**
	 * Returns a Collection of CRLs that match the specified selector. If no CRLs match the selector, an
	 * empty Collection will be returned.
	 */
	public Collection engineGetCRLs(CRLSelector selector)  {
		// Results go into a HashSet, so duplicate entries are returned once and their order is not
		// kept.
		Set matchingCrls = new HashSet();
		for (Iterator iter = certificates.iterator(); iter.hasNext();) {
			Object element = iter.next();
			if (!(element instanceof CRL)) {
				continue;
			}
			// A null selector matches every CRL.
			if(selector != null && selector.match((CRL) element) || selector == null){
				matchingCrls.add(element);
			}
		}
		return matchingCrls;
	}

	/**
	 * Returns a Collection of certificates that match the specified selector. If no certificates match the
	 * selector, an empty Collection will be returned.
	 */
	public Collection engineGetCertificates(CertSelector selector){
		Set matchingCertificates = new HashSet();
		for (Iterator iter = certificates.iterator(); iter.hasNext();) {
			Object element = iter.next();
			// Entries that are not certificates, such as CRLs, are skipped.
			if (!(element instanceof Certificate)) {
				continue;
			}
			// A null selector matches every certificate.
			if(selector != null && selector.match((Certificate) element) || selector == null){
				matchingCertificates.add(element);
			}
		}
		return matchingCertificates;
	}
}
