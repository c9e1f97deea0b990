/*
 * Presents the certificates and private keys held on a PKCS #11 device, reached through an
 * NcmKeyBuilder, as a java.security KeyStore. engineLoad must run first: loadEntries reads every
 * certificate, names it by label or ID, then matches private keys to certificates by ID, turning
 * those into key entries and moving their issuer certificates out of the alias map into chains.
 * Every other data method calls checkLoaded, and writes are refused while loading has flagged
 * duplicate labels, certificate IDs or key IDs. A write takes the UTF-8 bytes of the alias as the
 * PKCS #11 ID, removes whatever the alias held from the device, stores the new objects and then
 * updates the map. Methods that touch the map or the ID list synchronize on the instance.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.SensitiveData;
import com.rsa.crypto.ncm.cert.NcmCertIterator;
import com.rsa.crypto.ncm.cert.NcmCertificate;
import com.rsa.crypto.ncm.key.NcmKeyBuilder;
import com.rsa.crypto.ncm.key.NcmKeyIterator;
import com.rsa.crypto.ncm.key.NcmPrivateKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class Pkcs11KeyStoreSpi extends KeyStoreSpi {
	private static final Charset UTF8_CHARSET;
	/**
	 * Alias to Pkcs11Entry; insertion order is what engineAliases and the searches in findEntry
	 * and engineGetCertificateAlias follow.
	 */
	private final Map entries = new LinkedHashMap();
	/**
	 * IDs of device private keys that matched no certificate at load time; new entries may not
	 * take any of these IDs.
	 */
	private final List keyIds = new ArrayList();
	private boolean loaded = false;
	/**
	 * The three duplicate flags are reset and set only by loadEntries; any one of them makes
	 * checkReadonly reject every write.
	 */
	private boolean duplicateLabel = false;
	private boolean duplicateCertId = false;
	private boolean duplicateKeyId = false;
	private final SecurityContext providerContext;
	private final List providers;
	private final CryptoModule cryptoModule;
	/**
	 * Taken from the unwrapped module and used for device lookups and storage, while cryptoModule
	 * is used to build keys and wrap them for callers.
	 */
	private final NcmKeyBuilder ncmKeyBuilder;

	static {
		UTF8_CHARSET = Charset.forName("UTF-8");
	}

	public Pkcs11KeyStoreSpi(SecurityContext providerContext, List providers, CryptoModule cryptoModule) {
		this.providerContext = providerContext;
		this.providers = providers;
		this.cryptoModule = cryptoModule;
		CryptoModule actualCryptoModule;
		if (cryptoModule instanceof ObservedCryptoModule) {
			actualCryptoModule = ((ObservedCryptoModule) cryptoModule).getDelegate();
		} else {
			actualCryptoModule = cryptoModule;
		}

		// The cast throws ClassCastException when the module's key builder is not an
		// NcmKeyBuilder, so construction fails for any other module.
		this.ncmKeyBuilder = (NcmKeyBuilder) actualCryptoModule.getKeyBuilder();
	}

	@Override
	public synchronized int engineSize() {
		this.checkLoaded();
		return this.entries.size();
	}

	@Override
	public synchronized Enumeration engineAliases() {
		this.checkLoaded();
		return Collections.enumeration(this.entries.keySet());
	}

	@Override
	public synchronized boolean engineContainsAlias(String alias) {
		this.checkLoaded();
		return this.entries.containsKey(alias);
	}

	@Override
	public synchronized void engineDeleteEntry(String alias) throws KeyStoreException {
		this.checkLoaded();
		this.checkReadonly();
		this.deleteAlias(alias);
	}

	@Override
	public synchronized Certificate engineGetCertificate(String alias) {
		this.checkLoaded();
		Pkcs11Entry entry = (Pkcs11Entry) this.entries.get(alias);
		return entry != null ? entry.getCertificate() : null;
	}

	@Override
	public synchronized String engineGetCertificateAlias(Certificate cert) {
		this.checkLoaded();
		// Linear scan returning the first alias whose own certificate equals cert; certificates
		// that sit only inside a key entry's chain are never matched.
		Iterator it = this.entries.entrySet().iterator();

		Map.Entry entry;
		do {
			if (!it.hasNext()) {
				return null;
			}

			entry = (Map.Entry) it.next();
		} while (
			!((Pkcs11Entry) entry.getValue()).getCertificate().equals(cert)
		);

		return (String) entry.getKey();
	}

	@Override
	public synchronized Certificate[] engineGetCertificateChain(String alias) {
		this.checkLoaded();
		Pkcs11Entry entry = (Pkcs11Entry) this.entries.get(alias);
		// Unknown aliases and trusted certificate entries give null; a key entry gives its own
		// certificate followed by the issuers collected at load or set time.
		return entry != null && entry.getKeyAlgorithm() != null ?
			(Certificate[]) entry.getChain() :
			null;
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter param)
		throws KeyStoreException {
		this.checkLoaded();
		if (param != null) {
			throw new KeyStoreException("ProtectionParameter must be null");
		}
		Pkcs11Entry entry = (Pkcs11Entry) this.entries.get(alias);
		if (entry != null) {
			if (entry.getKeyAlgorithm() == null) {
				return new KeyStore.TrustedCertificateEntry(entry.getCertificate());
			}
			// toAbstractKey loads the key from the device on each call, so a CryptoException there
			// surfaces as SecurityException.
			return new KeyStore.PrivateKeyEntry(this.toAbstractKey(entry), entry.getChain());
		}
		return null;
	}

	@Override
	public synchronized Key engineGetKey(String alias, char[] password)
		throws NoSuchAlgorithmException {
		this.checkLoaded();
		if (password != null) {
			throw new NoSuchAlgorithmException("Password must be null");
		} else {
			Pkcs11Entry entry = (Pkcs11Entry) this.entries.get(alias);
			// An unknown alias or a trusted certificate entry reaches loadPrivateKey with no
			// algorithm and yields null.
			return this.toAbstractKey(entry);
		}
	}

	@Override
	public synchronized boolean engineIsCertificateEntry(String alias) {
		this.checkLoaded();
		Pkcs11Entry entry = (Pkcs11Entry) this.entries.get(alias);
		return entry != null ? entry.getKeyAlgorithm() == null : false;
	}

	@Override
	public synchronized boolean engineIsKeyEntry(String alias) {
		this.checkLoaded();
		Pkcs11Entry entry = (Pkcs11Entry) this.entries.get(alias);
		return entry != null ? entry.getKeyAlgorithm() != null : false;
	}

	@Override
	public synchronized void engineLoad(InputStream stream, char[] password)
		throws IOException {
		if (stream != null) {
			throw new IOException("stream must be null");
		} else if (password != null) {
			throw new IOException("password must be null");
		} else {
			try {
				// loadEntries clears loaded before reading, so a failed load leaves the store
				// unusable until a later load succeeds.
				this.loadEntries();
			} catch (SecurityException e) {
				throw new IOException("Error initializing KeyStore", e);
			}
		}
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) {
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized void engineSetCertificateEntry(String alias, Certificate cert)
		throws KeyStoreException {
		this.checkLoaded();
		this.checkReadonly();
		// The alias itself becomes the PKCS #11 ID, so alias "ca" is stored under the two bytes
		// 0x63 0x61.
		byte[] keyId = alias.getBytes(UTF8_CHARSET);
		this.checkAliasConflict(keyId, alias);
		this.checkKeyIdFree(keyId);

		byte[] certEnc;
		X509Certificate x509Cert;
		// Encoding and parsing happen before deleteAlias, so a bad certificate leaves the existing
		// entry under this alias untouched.
		try {
			certEnc = cert.getEncoded();
			x509Cert =
				CertificateParser.parseCached(
					this.providerContext,
					this.providers,
					ByteBuffer.wrap(certEnc)
				);
		} catch (CertificateException e) {
			throw new KeyStoreException("Bad certificate", e);
		}

		try {
			// From here the old objects are removed from the device first; if storing then fails,
			// the alias is already gone from both device and map.
			this.deleteAlias(alias);
		} catch (SecurityException e) {
			throw new KeyStoreException("Error while deleting current entry", e);
		}

		try {
			this.storeCertificate(keyId, alias, certEnc);
		} catch (CryptoException e) {
			throw new KeyStoreException("Error saving certificate", e);
		}

		// The map is updated only after the device store succeeded.
		this.entries.put(alias, new Pkcs11Entry(keyId, x509Cert));
	}

	@Override
	public synchronized void engineSetEntry(String alias, KeyStore.Entry input,
		KeyStore.ProtectionParameter param)
		throws KeyStoreException {
		this.checkLoaded();
		this.checkReadonly();
		if (param != null) {
			throw new KeyStoreException("ProtectionParameter must be null");
		} else {
			if (input instanceof KeyStore.TrustedCertificateEntry) {
				this.engineSetCertificateEntry(
					alias,
					((KeyStore.TrustedCertificateEntry) input).getTrustedCertificate()
				);
			} else {
				if (!(input instanceof KeyStore.PrivateKeyEntry)) {
					throw new KeyStoreException(
						"Unsupported entry type"
					);
				}

				Certificate[] chain =
					((KeyStore.PrivateKeyEntry) input).getCertificateChain();
				Key key = ((KeyStore.PrivateKeyEntry) input).getPrivateKey();
				// A PrivateKeyEntry is always stored without a password, as engineSetKeyEntry
				// requires.
				this.engineSetKeyEntry(alias, key, (char[]) null, chain);
			}
		}
	}

	@Override
	public synchronized void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
		throws KeyStoreException {
		this.checkLoaded();
		this.checkReadonly();
		if (!(key instanceof java.security.PrivateKey)) {
			throw new KeyStoreException(
				"Only PrivateKey storage is supported."
			);
		} else if (chain != null && chain.length >= 1) {
			if (password != null) {
				throw new KeyStoreException("Password must be null");
			} else {
				// Steps run in a fixed order: all checks and certificate parsing first, then
				// deletion of the old entry, then saving the key, then storing the certificates,
				// and last the map update.
				byte[] keyId = alias.getBytes(UTF8_CHARSET);
				this.checkAliasConflict(keyId, alias);
				this.checkKeyIdFree(keyId);
				byte[][] chainEnc = new byte[chain.length][];
				X509Certificate[] chainX509 =
					new X509Certificate[chain.length];
				byte[][] certIds = new byte[chain.length][];

				for (int index = 0; index < chain.length; ++index) {
					if (!(chain[index] instanceof X509Certificate)) {
						throw new KeyStoreException(
							"Unknown certificate type: " +
								chain[index].getClass().getName()
						);
					}

					try {
						chainEnc[index] = chain[index].getEncoded();
						chainX509[index] =
							CertificateParser.parseCached(
								this.providerContext,
								this.providers,
								ByteBuffer.wrap(chainEnc[index])
							);
						// Index 0 shares its ID with the private key, which is how loadPrivateKeys
						// links key and certificate again on the next load.
						if (index < 1) {
							certIds[index] = keyId;
						} else {
							// chain certificates get an ID derived from subject, issuer and serial number
							X500Principal src =
								chainX509[index].getSubjectX500Principal();

							// For subject "CN=CA", issuer "CN=Root" and serial 5, the canonical
							// names give an ID string like "cn=ca/cn=root/5".
							String certAlias =
								this.makeAlias(
									src.getName("CANONICAL"),
									chainX509[index]
								);
							byte[] certIdStr =
								certAlias.getBytes(UTF8_CHARSET);
							Pkcs11Entry owner = this.findEntry(certIdStr, true);
							// An ID already used by the entry being replaced is allowed, since
							// that entry is deleted below before anything is stored.
							if (owner != null && owner != this.entries.get(alias)) {
								throw new KeyStoreException(
									"Unable to set entry. An existing certificate has the same PKCS #11 ID but a different label"
								);
							}
							this.checkKeyIdFree(certIdStr);
							certIds[index] = certIdStr;
						}
					} catch (CertificateException e) {
						throw new KeyStoreException(
							"Failed to encode certificate chain",
							e
						);
					}
				}

				try {
					this.deleteAlias(alias);
				} catch (SecurityException e) {
					throw new KeyStoreException("Error while deleting current entry", e);
				}

				SensitiveData privateKey = null;

				String keyAlgorithm;
				try {
					KeyBuilder kb =
						this.cryptoModule.getKeyBuilder();

					// A key already wrapped by this library is converted to the target module by
					// KeyIdCodec, otherwise a clone of its inner key is used; either way the
					// finally block clears that copy, not privSrc.
					if (key instanceof AbstractPrivateKey) {
						keyAlgorithm = key.getAlgorithm();
						PrivateKey privSrc = ((AbstractPrivateKey) key).getKey();
						PrivateKey tmpKey =
							(PrivateKey) KeyIdCodec.toModuleKey(privSrc, this.cryptoModule);
						privateKey = tmpKey != null ? tmpKey : (PrivateKey) privSrc.clone();
					} else if (key instanceof RSAPrivateKey) {
						keyAlgorithm = "RSA";
						// The CRT form passes all eight RSA components; a plain RSAPrivateKey
						// gives the module only the modulus and private exponent.
						if (key instanceof RSAPrivateCrtKey) {
							RSAPrivateCrtKey rsaPrivateKey = (RSAPrivateCrtKey) key;
							privateKey =
								kb.newRSAPrivateKey(
									BigIntegerUtil.toByteArray(rsaPrivateKey.getModulus()),
									BigIntegerUtil.toByteArray(rsaPrivateKey.getPublicExponent()),
									BigIntegerUtil.toByteArray(rsaPrivateKey.getPrivateExponent()),
									BigIntegerUtil.toByteArray(rsaPrivateKey.getPrimeP()),
									BigIntegerUtil.toByteArray(rsaPrivateKey.getPrimeQ()),
									BigIntegerUtil.toByteArray(rsaPrivateKey.getPrimeExponentP()),
									BigIntegerUtil.toByteArray(rsaPrivateKey.getPrimeExponentQ()),
									BigIntegerUtil.toByteArray(rsaPrivateKey.getCrtCoefficient()),
									null
								);
						} else {
							RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) key;
							privateKey =
								kb.newRSAPrivateKey(
									BigIntegerUtil.toByteArray(rsaPrivateKey.getModulus()),
									BigIntegerUtil.toByteArray(rsaPrivateKey.getPrivateExponent())
								);
						}
					} else if (key instanceof DSAPrivateKey) {
						keyAlgorithm = "DSA";
						DSAPrivateKey dsaKey = (DSAPrivateKey) key;
						PQGParams pqgParams =
							kb.newPQGParams(
								BigIntegerUtil.toByteArray(dsaKey.getParams().getP()),
								BigIntegerUtil.toByteArray(dsaKey.getParams().getQ()),
								BigIntegerUtil.toByteArray(dsaKey.getParams().getG())
							);

						privateKey = kb.newDSAPrivateKey(BigIntegerUtil.toByteArray(dsaKey.getX()), pqgParams);
					} else {
						if (!(key instanceof ECPrivateKey)) {
							throw new KeyStoreException("Unknown key type");
						}

						keyAlgorithm = "EC";
						ECPrivateKey ecPrivateKey = (ECPrivateKey) key;
						ECParams ecParams =
							EcKeyFactory.toEcParamsFromSpec(
								ecPrivateKey.getParams(),
								kb
							);

						privateKey = kb.newECPrivateKey(BigIntegerUtil.toByteArray(ecPrivateKey.getS()), ecParams);
					}

					// The key ID must be set before saveToDevice so that the stored key carries
					// the same ID as its certificate.
					NcmPrivateKey ncmKey = (NcmPrivateKey) privateKey;
					ncmKey.setKeyID(keyId);
					ncmKey.saveToDevice();
				} catch (CryptoException e) {
					throw new KeyStoreException("Failed to save key", e);
				} finally {
					// the in-memory copy is cleared whether or not saving succeeded
					if (privateKey != null) {
						privateKey.clearSensitiveData();
					}
				}

				try {
					this.storeCertificate(keyId, alias, chainEnc[0]);

					// Chain certificates are stored without a label, so on the next load they are
					// named by their ID and folded back into this chain by collectChain.
					for (int i = 1; i < chain.length; ++i) {
						this.storeCertificate(certIds[i], (String) null, chainEnc[i]);
					}
				} catch (CryptoException e) {
					throw new KeyStoreException("Failed to encode certificate", e);
				}

				// Built from the same arrays, so the stored chain keeps the caller's order and the
				// IDs computed above.
				Pkcs11Entry keyEntry = new Pkcs11Entry(certIds, chainX509);
				keyEntry.setKeyAlgorithm(keyAlgorithm);
				this.entries.put(alias, keyEntry);
			}
		} else {
			throw new KeyStoreException("Certificate chain is required");
		}
	}

	@Override
	public synchronized void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
		throw new UnsupportedOperationException();
	}

	/**
	 * A key is looked up by the entry's own certificate ID, since key and certificate share that
	 * ID; a null entry or a trusted certificate entry gives null, and an algorithm other than RSA,
	 * DSA or EC throws.
	 */
	private NcmPrivateKey loadPrivateKey(Pkcs11Entry entry) {
		if (entry == null) {
			return null;
		} else {
			byte[] certId = entry.getCertId();
			String alg = entry.getKeyAlgorithm();
			if (alg == null) {
				return null;
			} else {
				try {
					if ("RSA".equals(alg)) {
						return this.ncmKeyBuilder.getRSAPrivateKey(certId);
					} else if ("DSA".equals(alg)) {
						return this.ncmKeyBuilder.getDSAPrivateKey(certId);
					} else if ("EC".equals(alg)) {
						return this.ncmKeyBuilder.getECPrivateKey(certId);
					}
				} catch (CryptoException e) {
					throw new SecurityException("Error loading PKCS11 key",
						e);
				}
				throw new SecurityException("Unknown key algorithm: " + alg);
			}
		}
	}

	/**
	 * Returns the first entry in map order that uses certId, or null for a null ID; with
	 * searchLinks false only each entry's own ID is compared.
	 */
	private Pkcs11Entry findEntry(byte[] certId, boolean searchLinks) {
		if (certId == null) {
			return null;
		}

		for (Pkcs11Entry entry : (Collection<Pkcs11Entry>) this.entries.values()) {
			if (searchLinks) {
				// also matches the IDs of the chain certificates
				for (byte[] id : entry.getCertIds()) {
					if (Arrays.equals(id, certId)) {
						return entry;
					}
				}
				continue;
			}
			if (Arrays.equals(entry.getCertId(), certId)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Joins the given base name with the canonical issuer name and decimal serial number, e.g.
	 * "label" becomes "label/cn=root/5".
	 */
	private String makeAlias(String alias, X509Certificate x509) {
		X500Principal issuer = x509.getIssuerX500Principal();
		String issuerStr = issuer.getName("CANONICAL");
		BigInteger serialNumber = x509.getSerialNumber();
		String serialStr = serialNumber.toString();
		return alias + "/" + issuerStr + "/" + serialStr;
	}

	/**
	 * Works in three passes: read and group certificates by alias, place them in the map, then
	 * attach private keys per algorithm. loaded turns true only after all three passes finish
	 * without an exception.
	 */
	private void loadEntries() {
		this.entries.clear();
		this.loaded = false;
		this.duplicateLabel = false;
		this.duplicateCertId = false;
		this.duplicateKeyId = false;
		Map unique = new LinkedHashMap();

		try {
			NcmCertIterator it = this.ncmKeyBuilder.findCertificates(null, null);

			while (it.hasNext()) {
				NcmCertificate cert = (NcmCertificate) it.next();
				byte[] certId = cert.getCertID();
				String certAlias = cert.getCertLabel();
				byte[] certEnc = cert.getEncoded();
				// Only the ID, label and encoding are kept, so the device object's sensitive data
				// is cleared right away.
				cert.clearSensitiveData();

				X509Certificate x509;
				try {
					x509 =
						CertificateParser.parseCached(
							this.providerContext,
							CipherProvider.defaultSet,
							ByteBuffer.wrap(certEnc)
						);
				} catch (CertificateException e) {
					throw new SecurityException("Failed to decode a certificate.");
				}

				if (certAlias == null) {
					if (certId == null) {
						continue;
					}

					// certificates without a label are listed under their ID
					certAlias = this.describeId(certId);
				}

				// Only certificates with an ID are kept; one with a label but no ID is dropped
				// here.
				if (certId != null) {
					boolean duplicate = false;

					// Each new ID is compared with every ID kept so far, so a later certificate
					// repeating an ID is dropped and only sets duplicateCertId.
					for (List ids : (Collection<List>) unique.values()) {
						for (Pkcs11Entry otherEntry : (List<Pkcs11Entry>) ids) {
							byte[] otherCertId = otherEntry.getCertId();
							if (otherCertId != null && Arrays.equals(otherCertId, certId)) {
								duplicate = true;
								break;
							}
						}
						if (duplicate) {
							break;
						}
					}

					if (duplicate) {
						this.duplicateCertId = true;
					} else {
						List list = (List) unique.get(certAlias);
						if (list == null) {
							list = new ArrayList();
							unique.put(certAlias, list);
						}

						Pkcs11Entry entry = new Pkcs11Entry(certId, x509);
						list.add(entry);
					}
				}
			}

			it.clearSensitiveData();
		} catch (CryptoException e) {
			throw new SecurityException("Error searching for PKCS11 certificates",
				e);
		}

		// Maps each subject to the first alias that carries it; collectChain uses it to find
		// issuer certificates.
		Map uniqueSubjects = new HashMap();

		for (Map.Entry e : (Set<Map.Entry>) unique.entrySet()) {
			String baseAlias = (String) e.getKey();
			List entries = (List) e.getValue();
			if (entries.size() == 1) {
				Pkcs11Entry entry = (Pkcs11Entry) entries.get(0);
				this.entries.put(baseAlias, entry);
				X509Certificate x509Cert = entry.getCertificate();
				X500Principal src = x509Cert.getSubjectX500Principal();
				if (!uniqueSubjects.containsKey(src)) {
					uniqueSubjects.put(src, baseAlias);
				}
			} else {
				// certificates sharing a label get issuer and serial number appended to it
				for (Pkcs11Entry duplicateEntry : (List<Pkcs11Entry>) entries) {
					X509Certificate x509Cert = duplicateEntry.getCertificate();
					String newAlias =
						this.makeAlias(baseAlias,
						x509Cert);

					// A derived alias that collides with a base label or an alias already placed
					// is skipped, so that certificate is left out of the store.
					if (!unique.containsKey(newAlias) &&
						!this.entries.containsKey(newAlias)) {
						this.entries.put(newAlias, duplicateEntry);
						X500Principal src =
							x509Cert.getSubjectX500Principal();

						if (!uniqueSubjects.containsKey(src)) {
							uniqueSubjects.put(src, newAlias);
						}
					}
				}

				this.duplicateLabel = true;
			}
		}

		// RSA keys are matched first, then DSA, then EC; a later key with an ID already claimed
		// only sets duplicateKeyId.
		this.loadPrivateKeys("RSA", uniqueSubjects);
		this.loadPrivateKeys("DSA", uniqueSubjects);
		this.loadPrivateKeys("EC", uniqueSubjects);
		this.loaded = true;
	}

	private void collectChain(Pkcs11Entry entry, Map uniqueSubjects) {
		X509Certificate x509 = entry.getCertificate();
		X500Principal issuer = x509.getIssuerX500Principal();
		List chainCertIds = new ArrayList();
		List chain = new ArrayList();

		// follows the issuers through the stored certificates until a self-signed or unknown one
		while (issuer != null && !issuer.equals(x509.getSubjectX500Principal())) {
			String linkAlias = (String) uniqueSubjects.get(issuer);
			if (linkAlias != null) {
				Pkcs11Entry linkEntry = (Pkcs11Entry) this.entries.get(linkAlias);
				X509Certificate chainCert = linkEntry.getCertificate();
				byte[] linkCertId = linkEntry.getCertId();
				chainCertIds.add(linkCertId);
				chain.add(chainCert);
				// The issuer's entry leaves the map, so it is no longer listed as its own alias
				// and cannot join a second chain.
				this.entries.remove(linkAlias);
				uniqueSubjects.remove(issuer);
				x509 = chainCert;
				issuer = chainCert.getIssuerX500Principal();
				continue;
			}
			issuer = null;
		}

		entry.addChain(chainCertIds, chain);
	}

	/**
	 * An unknown alias does nothing. For a key entry the chain certificates are deleted from last
	 * to index 1, then the private key, and the entry's own certificate last; a trusted
	 * certificate entry loses only its own certificate.
	 */
	private void deleteAlias(String alias) {
		Pkcs11Entry entry = (Pkcs11Entry) this.entries.get(alias);
		if (entry != null) {
			this.entries.remove(alias);
			if (entry.getKeyAlgorithm() != null) {
				try {
					byte[][] certIds = entry.getCertIds();

					for (int i = certIds.length - 1; i > 0; --i) {
						byte[] certId = certIds[i];
						NcmCertificate cert = this.getCertById(certId);
						cert.deleteCertFromDevice();
						cert.clearSensitiveData();
					}
				} catch (CryptoException e) {
					throw new SecurityException("Error deleting certificate chain",
						e);
				}

				try {
					NcmPrivateKey key = this.loadPrivateKey(entry);
					key.deleteKeyFromDevice();
					((PrivateKey) key).clearSensitiveData();
				} catch (CryptoException e) {
					throw new SecurityException("Error deleting private key", e);
				}
			}

			try {
				NcmCertificate cert = this.getCertById(entry.getCertId());
				cert.deleteCertFromDevice();
				cert.clearSensitiveData();
			} catch (CryptoException e) {
				throw new SecurityException("Error deleting certificate", e);
			}
		}
	}

	/**
	 * Keys without an ID are ignored. A key whose ID equals a certificate entry's own ID turns
	 * that entry into a key entry; a key with no matching certificate only has its ID recorded
	 * once in keyIds.
	 */
	private void loadPrivateKeys(String alg, Map keyAliasMap) {
		try {
			NcmKeyIterator itKeys = this.ncmKeyBuilder.findPrivateKeys(alg, null, null);

			while (itKeys.hasNext()) {
				NcmPrivateKey key = (NcmPrivateKey) itKeys.next();
				byte[] keyId = key.getKeyID();
				((PrivateKey) key).clearSensitiveData();

				if (keyId != null) {
					Pkcs11Entry entry = this.findEntry(keyId, false);
					if (entry != null) {
						if (entry.getKeyAlgorithm() == null) {
							entry.setKeyAlgorithm(alg);
							X509Certificate x509Cert =
								entry.getCertificate();
							X500Principal src = x509Cert.getSubjectX500Principal();
							// The key entry's own subject is removed first so it is never taken
							// into another key's chain.
							keyAliasMap.remove(src);
							this.collectChain(entry, keyAliasMap);
						} else {
							this.duplicateKeyId = true;
						}
					} else if (!this.hasKeyId(keyId)) {
						// keys without a certificate only reserve their ID
						this.keyIds.add(keyId);
					}
				}
			}

			itKeys.clearSensitiveData();
		} catch (CryptoException e) {
			throw new SecurityException("Error searching for PKCS11 keys or certs",
				e);
		}
	}

	/**
	 * Each byte is cast to char with sign extension, so any byte above 0x7F gives a value over 126
	 * and counts as unprintable. The ID bytes 0x61 0x62 give "ab"; a single 0x00 byte makes the
	 * whole ID shown as "0x" followed by its hex string.
	 */
	private String describeId(byte[] id) {
		boolean printable = true;
		for (byte b : id) {
			char x = (char) b;
			if (x < 32 || x > 126) {
				printable = false;
				break;
			}
		}

		return printable ? new String(id,
			UTF8_CHARSET) : (new StringBuilder()).append("0x").append(ByteUtil.toHexString(
			id)).
			toString();
	}

	/**
	 * Throws the unchecked SecurityException because engineSize and the other read methods declare
	 * no checked exception.
	 */
	private void checkLoaded() {
		if (!this.loaded) {
			throw new SecurityException("Not loaded");
		}
	}

	/**
	 * Turns a device lookup failure into SecurityException, which deleteAlias and the set methods
	 * pass on to their callers.
	 */
	private NcmCertificate getCertById(byte[] certId) {
		try {
			return this.ncmKeyBuilder.getCertificate(certId);
		} catch (CryptoException e) {
			throw new SecurityException("Error loading PKCS11 certificate",
				e);
		}
	}

	/**
	 * Passes when the alias already holds an entry whose own ID equals certId, as in a
	 * replacement. Otherwise any entry using that ID, even as a chain link, makes the write fail.
	 */
	private void checkAliasConflict(byte[] certId, String alias)
		throws KeyStoreException {
		Pkcs11Entry entry = (Pkcs11Entry) this.entries.get(alias);
		if ((entry == null || !Arrays.equals(entry.getCertId(), certId)) &&
			this.findEntry(certId, true) != null) {
			throw new KeyStoreException(
				"Unable to set entry. An existing certificate has the same PKCS #11 ID but a different label"
			);
		}
	}

	/**
	 * The label is set only when an alias is given; chain certificates are stored with the ID
	 * alone.
	 */
	private void storeCertificate(byte[] certId, String alias, byte[] certEnc) {
		NcmCertificate cert =
			this.ncmKeyBuilder.newCertificate(certEnc, 0, certEnc.length);

		cert.setCertID(certId);

		if (alias != null) {
			cert.setCertLabel(alias);
		}

		cert.store();
		cert.clearSensitiveData();
	}

	/**
	 * Linear search over the IDs of certificate-less keys found during loading.
	 */
	private boolean hasKeyId(byte[] certId) {
		for (byte[] id : (List<byte[]>) this.keyIds) {
			if (Arrays.equals(id, certId)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * When several flags are set, the label message wins, then certificate ID, then key ID.
	 */
	private void checkReadonly() throws KeyStoreException {
		if (this.duplicateLabel) {
			throw new KeyStoreException(
				"This KeyStore is readonly: duplicate PKCS #11 certificate label."
			);
		} else if (this.duplicateCertId) {
			throw new KeyStoreException(
				"This KeyStore is readonly: duplicate PKCS #11 certificate id."
			);
		} else if (this.duplicateKeyId) {
			throw new KeyStoreException(
				"This KeyStore is readonly: duplicate PKCS #11 key id."
			);
		}
	}

	/**
	 * Keeps a new entry from taking the ID of a private key that has no certificate, since on the
	 * next load that key would attach to the new certificate.
	 */
	private void checkKeyIdFree(byte[] keyId) throws KeyStoreException {
		if (this.hasKeyId(keyId)) {
			throw new KeyStoreException(
				"Unable to set entry. An existing private key without a certificate chain has same PKCS #11 ID"
			);
		}
	}

	/**
	 * Returns null when no key is loaded; otherwise the NCM key is wrapped together with the
	 * stored algorithm name and cryptoModule.
	 */
	private AbstractPrivateKey toAbstractKey(Pkcs11Entry entry) {
		NcmPrivateKey ncmKey = this.loadPrivateKey(entry);
		return ncmKey != null ? KeyWrapperFactory.createPrivateKey(entry.getKeyAlgorithm(),
			(PrivateKey) ncmKey, this.cryptoModule) : null;
	}
}
