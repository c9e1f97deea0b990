/*
 * Keeps, for one keystore alias, two parallel lists of PKCS #11 certificate IDs and X.509
 * certificates, plus the key algorithm that turns it into a key entry.
 */
package com.rsa.cryptoj.keys;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

// The first ID and certificate belong to the entry itself, the rest form its chain.
// The key algorithm stays null for trusted certificate entries.
class Pkcs11Entry {
	private String keyAlgorithm;
	private List certIds = new ArrayList();
	private List certificates = new ArrayList();

	public Pkcs11Entry(byte[] certId, X509Certificate certificate) {
		this.certIds.add(certId);
		this.certificates.add(certificate);
	}

	/**
	 * Both arrays are appended in order without a length check, so an ID and a certificate pair up
	 * by index only when the caller passes them aligned.
	 */
	public Pkcs11Entry(byte[][] certIds, X509Certificate[] certificates) {
		for (byte[] id : certIds) {
			this.certIds.add(id);
		}

		for (X509Certificate certificate : certificates) {
			this.certificates.add(certificate);
		}
	}

	public void setKeyAlgorithm(String keyAlgorithm) {
		this.keyAlgorithm = keyAlgorithm;
	}

	public void addChain(List certIds, List certificates) {
		this.certIds.addAll(certIds);
		this.certificates.addAll(certificates);
	}

	/**
	 * Index 0 is the entry's own ID; get throws IndexOutOfBoundsException when the list is empty,
	 * which only the array constructor with empty arrays can produce.
	 */
	public byte[] getCertId() {
		return (byte[]) this.certIds.get(0);
	}

	public X509Certificate getCertificate() {
		return (X509Certificate) this.certificates.get(0);
	}

	public X509Certificate[] getChain() {
		return (X509Certificate[]) this.certificates.toArray(new X509Certificate[this.certificates.size()]);
	}

	public byte[][] getCertIds() {
		return (byte[][]) this.certIds.toArray(new byte[this.certIds.size()][]);
	}

	public String getKeyAlgorithm() {
		return this.keyAlgorithm;
	}
}
