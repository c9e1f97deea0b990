/*
 * Holds one certificate entry for the key store: the certificate, its alias, optional attribute
 * bytes and a creation time taken when the entry is built, plus a one-way consumed flag.
 */
package com.rsa.cryptoj.keys;

import java.security.cert.X509Certificate;
import java.util.Date;

class CertificateEntry implements StoreEntry {

	/**
	 * Starts false; markConsumed sets it, and nothing here clears it.
	 */
	private boolean consumed;
	private final X509Certificate certificate;
	private String alias;
	private ByteArrayWrapper attributes;
	private final Date creationDate;

	CertificateEntry(X509Certificate certificate, String alias, byte[] attributes) {
		this.certificate = certificate;
		this.alias = alias;
		// Null attributes leave the field null, so getAttributes returns null rather than an empty
		// wrapper.
		if (attributes != null) {
			this.attributes = new ByteArrayWrapper(attributes);
		}
		this.creationDate = new Date();
	}

	/**
	 * Returns a copy, so callers who change the returned Date do not alter the stored time.
	 */
	@Override
	public Date getCreationDate() {
		return (Date) this.creationDate.clone();
	}

	@Override
	public ByteArrayWrapper getAttributes() {
		return this.attributes;
	}

	@Override
	public String getAlias() {
		return this.alias;
	}

	X509Certificate getCertificate() {
		return this.certificate;
	}

	boolean isConsumed() {
		return this.consumed;
	}

	void markConsumed() {
		this.consumed = true;
	}
}
