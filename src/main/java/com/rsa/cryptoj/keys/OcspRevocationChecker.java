/*
 * Checks a certificate's revocation status over OCSP. validate gathers responder URLs from the
 * certificate's AIA extension, from the configured responders, or from both. For each URL in turn
 * it picks a responder configuration with selectResponderConfig and builds a request. It then uses
 * a verified cached response or, failing that, POSTs the request with fetchResponse, checks the
 * reply with verifyResponse and caches it. The first good (0), revoked (1) or unknown (2) status
 * ends the loop. Every failure writes the mutable lastError field, which the final "could not
 * determine" message and getLastError both read, and which is never cleared between calls.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jcp.OCSPResponderConfig;
import com.rsa.jcp.OCSPWithRespondersParameters;
import com.rsa.jsafe.provider.CacheInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.PublicKey;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateParsingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import support.text.format.util.MessageUtils;

/**
 * OCSP revocation checker. Each responder URL is asked in turn and the first
 * good, revoked or unknown status received is returned.
 */
public class OcspRevocationChecker implements OcspResponseValidator {

	/** Logging. */
	private final DebugLogger log = new DebugLogger();

	/**
	 * Sent as the Content-type of the POST in fetchResponse.
	 */
	private static final String OCSP_REQUEST_MIME_TYPE = "application/ocsp-request";
	private static final String CONTENT_TYPE_HEADER = "Content-type";
	private static final String CONTENT_LENGTH_HEADER = "Content-length";

	/**
	 * Passed on to every OcspResponse, OcspRequestBuilder and CertPathBuilderWrapper this checker
	 * creates.
	 */
	private final SecurityContext context;
	private final List certStores;
	/**
	 * Null when built with the two-argument constructor; then findIssuerCertificate returns null
	 * and delegated responder validation adds no extra cert stores.
	 */
	private final PKIXParameters pkixParameters;

	/**
	 * When set, the AIA extension is not read and only configured URLs are used; supplementAia
	 * instead appends the configured URLs after the AIA ones.
	 */
	private final boolean overrideAia;
	private final boolean supplementAia;

	/**
	 * Left as given and never modified; validate works on a copy because selectResponderConfig
	 * removes entries from the list it receives.
	 */
	private final List responderConfigs;
	/**
	 * A null cache turns off both getCachedResponse and cacheResponse.
	 */
	private final CacheInterface cache;

	private String lastError;

	/**
	 * Create a basic revocation checker.
	 * @param ctx security context
	 * @param storeList cert stores
	 */
	public OcspRevocationChecker(SecurityContext ctx, List storeList) {
		// Uses AIA URLs only, with no cache, no responder configurations and no PKIX parameters,
		// so validate never touches responderConfigs.
		this(ctx, storeList, null, null, false, false);
	}

	/**
	 * Create a revocation checker.
	 *
	 * @param ctx security context
	 * @param storeList cert stores
	 * @param pkixParams PKIX Parameters
	 * @param params OCSP responder parameters
	 */
	OcspRevocationChecker(
			SecurityContext ctx,
			List storeList,
			PKIXParameters pkixParams,
			OCSPWithRespondersParameters params) {
		// params is dereferenced here, so this constructor requires a non-null parameters object.
		this(ctx, storeList, pkixParams, params,
				params.isOverrideAIAEnabled(), params.isSupplementAIAEnabled());
	}

	/*
	 * Constructor for revocation checker.
	 */
	private OcspRevocationChecker(
			SecurityContext ctx,
			List storeList,
			PKIXParameters pkixParams,
			OCSPWithRespondersParameters params,
			boolean overrideAIA,
			boolean supplementAIA) {
		this.context = ctx;
		this.certStores = storeList;
		this.pkixParameters = pkixParams;

		this.overrideAia = overrideAIA;
		this.supplementAia = supplementAIA;

		this.cache = (params != null) ? params.getCache() : null;

		if (params != null) {
			responderConfigs = params.getResponderConfigurations();
		} else {
			responderConfigs = null;
		}
	}

	/**
 	 * Looks up a cached response and verifies it, including its validity period.
	 *
	 * @param requestBuilder the ocsp request for this certificate
	 * @param config config for ocsp responder
	 * @param hash issuer information for the certificate
	 * @param now the date now
	 *
	 * @return the response or null if it was not found or not verified.
 	 */
	private SingleResponse getCachedResponse(
			OcspRequestBuilder requestBuilder,
			OCSPResponderConfig config,
			TrustAnchorContext hash,
			Date now) {

		if (cache == null) {
			return null;
		}

		// The key is the encoded CertID, the same key cacheResponse stores under, so one issuer,
		// serial and digest share one entry.
		byte[] ocspResp = cache.getItem(requestBuilder.encodeCertId());
		if (ocspResp == null) {
			return null;
		}

		OcspResponse resp = new OcspResponse(context, certStores, ocspResp);
		// Cached bytes are re-verified on every lookup, so an entry whose nextUpdate plus
		// tolerance has passed is rejected here.
		if (!verifyResponse(requestBuilder, resp, config, hash, now)) {
			return null;
		}

		SingleResponse singleResp = resp.findByCertHash(requestBuilder.encodeCertId());
		// Only good (0) and revoked (1) are served from the cache, matching what cacheResponse
		// stores.
		int status = singleResp.getStatus();
		if (status != 0 &&
				status != 1) {
			return null;
		}

		if (DebugLogger.isEnabled()) {
			log.debug("OCSP response found in OCSP cache.");
		}
		return singleResp;
	}

	/*
	 * Find configured responder for URL.
	 */
	private OCSPResponderConfig selectResponderConfig(
			String url,
			TrustAnchorContext hash,
			List configs) {
		// Order of preference when several configurations match:
		// 1. A configuration with exactly this URL.
		// 2. A wildcard configuration whose responder certificate matches the issuer.
		// 3. A wildcard configuration whose responder certificate was issued by the issuer.
		// 4. A wildcard configuration with any responder certificate.
		// 5. A wildcard configuration without a responder certificate.
		OCSPResponderConfig[] selections = new OCSPResponderConfig[4];
		// Wildcard configurations (null URL) only fill the first empty preference slot they
		// qualify for. An exact URL match returns at once, even if a wildcard was already
		// recorded.
		for (int i = 0; i < configs.size(); i++) {
			OCSPResponderConfig config = (OCSPResponderConfig) configs.get(i);
			if (config.getOCSPResponderURL() == null) {
				X509Certificate respCert = config.getTrustedResponderCert();
				if (respCert != null && hash.matches(config.getTrustedResponderCert()) &&
						selections[0] == null) {
					// The wildcard is cloned before the URL is set, so the shared configuration
					// stays a wildcard for later URLs.
					selections[0] = (OCSPResponderConfig) config.clone();
					selections[0].setResponderURL(url);
				} else if ((respCert != null) && respCert.getIssuerX500Principal().
						equals(hash.getSubjectPrincipal()) &&
						selections[1] == null) {
					selections[1] = (OCSPResponderConfig) config.clone();
					selections[1].setResponderURL(url);
				} else if (respCert != null &&
						selections[2] == null) {
					selections[2] = (OCSPResponderConfig) config.clone();
					selections[2].setResponderURL(url);
				} else if (respCert == null &&
						selections[3] == null) {
					selections[3] = (OCSPResponderConfig) config.clone();
					selections[3].setResponderURL(url);
				}

			} else if (config.getOCSPResponderURL().equals(url)) {
				// The exact match is removed so that a later identical URL cannot pick it again.
				// The removal is safe for the loop only because the method returns right after it.
				configs.remove(config);
				return config;
			}
		}

		// Slots are scanned in preference order, so index 0 wins over 3.
		for (int i = 0; i < selections.length; i++) {
			if (selections[i] != null) {
				return selections[i];
			}
		}

		// Return default if none were specified.
		return new OCSPResponderConfig(url);
	}

	/**
	 * Takes the first embedded certificate that matches the response's ResponderID. If none
	 * matches, it falls back to searching the trust anchors and cert stores.
	 */
	private X509Certificate findResponderCertificate(OcspResponse response) {
		X509Certificate respCert = null;
		Iterator ct2 = response.getCertificates().iterator();
		while (ct2.hasNext()) {
			X509Certificate c = (X509Certificate) ct2.next();
			if (response.matchesResponder(c)) {
				respCert = c;
				break;
			}
		}
		return (respCert == null) ? findIssuerCertificate(response) : respCert;
	}


	/*
	 * Add OCSP response to cache.
	 */
	private void cacheResponse(
			SingleResponse resp,
			OcspRequestBuilder req,
			byte[] ocspResp) {
		// Only responses that carry a nextUpdate and a good or revoked status are cached.
		if (cache != null && resp.getNextUpdate() != null &&
				(resp.getStatus() == 0 || resp.getStatus() == 1)) {
			if (DebugLogger.isEnabled()) {
				log.debug("Adding OCSP response to OCSP Cache.");
			}

			// Keep the response until its nextUpdate time.
			long next = resp.getNextUpdate().getTime() - System.currentTimeMillis();
			// The lifetime is in milliseconds; for example, a nextUpdate 60000 ms from now keeps
			// the entry for 60000 ms.
			cache.updateItem(req.encodeCertId(), ocspResp, next);
		}
	}

	/*
	 * Verify the given response.
	 */
	private boolean verifyResponse(
			OcspRequestBuilder req,
			OcspResponse resp,
			OCSPResponderConfig responderConfig,
			TrustAnchorContext anchor,
			Date now) {

		// The signing key comes from one of three places: a trusted responder certificate in the
		// config, the issuer itself when matchesCertId holds, or a delegated responder certificate
		// that must pass issuer, extended key usage and chain checks. Signature, nonce, presence
		// of this certificate's status and the time window are then checked in that order.
		String err = null;
		if (!resp.isValid()) {
			err = resp.getErrorMessage();
		} else {
			PublicKey pk = null;
			X509Certificate respCert = responderConfig.getTrustedResponderCert();
			if (respCert != null) {
				if (!resp.matchesResponder(respCert)) {
					err = "ResponderID in response did not match responder certificate.";
					this.lastError = err;
					return false;
				}

				pk = respCert.getPublicKey();
			} else if (resp.matchesCertId(anchor)) {
				pk = anchor.getPublicKey();
			} else {
				// If we have reached this point, we need to verify that the responder we are receiving a
				// response from is trusted and enabled to issue ocsp responses.
				respCert = findResponderCertificate(resp);
				if (respCert == null) {
					err = "No responder certificate available to verify OCSP response.";
					this.lastError = err;
					return false;
				}
				// A delegated responder must be issued directly by the checked certificate's
				// issuer.
				if (!respCert.getIssuerX500Principal().
						equals(anchor.getSubjectPrincipal())) {
					this.lastError = "Responder was not authorized for signing OCSP responses.";
					return false;
				}
				List usages = null;
				try {
					// On a parse failure, usages stays null, so the following check overwrites
					// this message with the authorization message.
					usages = respCert.getExtendedKeyUsage();
				} catch (CertificateParsingException e) {
					this.lastError = MessageUtils.builder("Certificate contained invalid extension: ")
							.append(e.getMessage()).toString();
				}
				if (usages == null ||
						!usages.contains(ObjectIdentifier.OCSP_SIGNING.toString())) {
					this.lastError = "Responder was not authorized for signing OCSP responses.";
					return false;
				}
				// Revocation checking of the responder's own chain is off when the responder
				// certificate carries the OCSP no-check extension; otherwise the config decides.
				if (!validateDelegatedResponder(respCert, anchor,
						(X500NameEncoder.getExtension(respCert, ObjectIdentifier.OCSP_NO_CHECK)) != null ?
						false : responderConfig.isResponderRevocationCheckingEnabled())) {
					return false;
				}

				pk = respCert.getPublicKey();
			}

			if (!resp.verifySignature(pk)) {
				err = "Could not verify OCSP response.";
			} else if (!resp.matchesNonce(req.getNonce())) {
				err = "Incorrect nonce returned in response.";
			} else {
				SingleResponse singleResp = resp.findByCertHash(req.encodeCertId());
				if (singleResp == null) {
					err = "OCSP Response did not contain the status for the certificate.";
				} else {
					// The tolerance is in seconds. For example, with thisUpdate at 12:00:30, a
					// tolerance of 60 and now at 12:00:00, the shifted time is 11:59:30, which is
					// not after now, so the response passes. In the same way, a nextUpdate of
					// 11:59:30 stretches to 12:00:30 and still passes.
					Date thisUpdate = new Date(singleResp.getThisUpdate().getTime() -
							responderConfig.getTimeTolerance() * 1000);
					if (thisUpdate.after(now)) {
						err = "Unreliable responder: thisUpdate was later than current time.";
					} else if (singleResp.getNextUpdate() != null &&
							new Date(singleResp.getNextUpdate().getTime() +
							responderConfig.getTimeTolerance() * 1000).before(now)) {
						err = "Unreliable responder: nextUpdate was earlier than current time.";
					} else {
						return true;
					}
				}
			}
		}

		// Reached by the invalid-response, signature, nonce, missing-status and time-window
		// failures, each of which has set err.
		this.lastError = err;
		return false;
	}

	/*
	 * Verify a delegated responder certificate.
	 */
	private boolean validateDelegatedResponder(
			X509Certificate respCert,
			TrustAnchorContext hash,
			boolean check) {
		// First check that responder cert chains to the TrustAnchor provided.
		try {
			// Check the chain for the responder's cert.
			X509CertSelector base = new X509CertSelector();
			// The selector targets exactly this responder certificate, so the builder must end its
			// path on it.
			base.setSubject(respCert.getSubjectX500Principal().getEncoded());
			base.setCertificate(respCert);

			Set trustAnchors = new HashSet();
			if (hash.getTrustAnchor() != null) {
				trustAnchors.add(hash.getTrustAnchor());
			} else {
				// Without a TrustAnchor object, an anchor is built from the trusted certificate
				// with no name constraints.
				trustAnchors.add(new TrustAnchor(hash.getTrustedCert(), null));
			}

			PKIXBuilderParameters params = new PKIXBuilderParameters(trustAnchors, base);
			CertStore collectionStore = CertStore.getInstance("Collection",
					new CollectionCertStoreParameters(Arrays.asList(respCert)),
					com.rsa.jsafe.provider.ProviderFactory.getProvider(context, CipherProvider.allowed));
			if (pkixParameters != null) {
				// setCertStores replaces the whole list, so it has to run before the collection
				// store is added, or that store would be lost.
				params.setCertStores(pkixParameters.getCertStores());
			}
			params.addCertStore(collectionStore);
			// The outcome counts only through exceptions; a path that builds means the responder
			// is accepted, and the path itself is discarded.
			params.setRevocationEnabled(check);
			params.addCertStore(collectionStore);
			CertPathBuilderWrapper jcBuilder = new CertPathBuilderWrapper(context,
					certStores);
			jcBuilder.engineBuild(params);
		} catch (GeneralSecurityException e) {
			// Both exception types give the same message prefix.
			lastError = MessageUtils.builder("Could not validate delegated responder certificate: ")
					.append(e.getMessage())
					.toString();
			return false;
		} catch (IOException e) {
			lastError = MessageUtils.builder("Could not validate delegated responder certificate: ")
					.append(e.getMessage())
					.toString();
			return false;
		}

		return true;
	}

	private X509Certificate findIssuerCertificate(OcspResponse resp) {
		PKIXParameters pkixP = this.pkixParameters;
		// Without PKIX parameters there are no trust anchors or stores to search.
		if (pkixP == null) {
			return null;
		}
		X500Principal resPrinc = resp.getResponderName();
		List list = pkixP.getCertStores();
		if (resPrinc != null) {
			// When the response names its responder, trust anchors are tried first. After that,
			// the first store certificate with that subject is returned without a matchesResponder
			// check.
			Set anchors = this.pkixParameters.getTrustAnchors();
			for (Iterator it = anchors.iterator(); it.hasNext();) {
				X509Certificate a = ((TrustAnchor) it.next()).getTrustedCert();
				if (a != null && resp.matchesResponder(a)) {
					return a;
				}
			}
			X509CertSelector selector = new X509CertSelector();
			try {
				selector.setSubject(resPrinc.getEncoded());
			} catch (IOException e) {
				// A name that cannot be encoded ends the search with null.
				return null;
			}
			for (Iterator it = list.iterator(); it.hasNext();) {
				CertStore ce = (CertStore) it.next();
				try {
					Collection certs = ce.getCertificates(selector);
					if (!certs.isEmpty()) {
						return (X509Certificate) certs.iterator().next();
					}
				} catch (CertStoreException cse) {
					// ignore
				}
			}
		}
		else {
			// An empty selector matches every certificate, so each one in each store is tested
			// with matchesResponder. Store errors skip that store.
			X509CertSelector selector = new X509CertSelector();
			for (Iterator it = list.iterator(); it.hasNext();) {
				CertStore ce = (CertStore) it.next();
				try {
					Collection certs = ce.getCertificates(selector);
					for (Iterator it2 = certs.iterator(); it2.hasNext();) {
						X509Certificate c = (X509Certificate) it2.next();
						if (resp.matchesResponder(c)) {
							return c;
						}
					}
				} catch (CertStoreException cse) {
					// ignore
				}
			}
		}
		return null;
	}

	/**
	 * Return the revocation status, asking the responders listed in the
	 * certificate's AIA extension and/or the configured responders in turn.
	 * @param cert certificate to check
	 * @param hash issuer information for the certificate
	 * @param revalidationDate revalidation date
	 * @return current status
	 * @throws InvalidAlgorithmParameterException if the configured OCSP responders
	 * are invalid.
	 */
	@Override
	public ResponseStatus validate(
			X509Certificate cert,
			TrustAnchorContext hash,
			Date revalidationDate)
		throws InvalidAlgorithmParameterException {

		// Collect the responder URLs from the certificate's AIA extension unless
		// overridden, then add the configured responder URLs if requested.
		Set tuv = new LinkedHashSet();
		if (!overrideAia) {
			// Each AIA entry is an access method and location pair; only OCSP entries are kept,
			// and their location value is cast to a String.
			Asn1Value arr = X500NameEncoder.getExtension(cert, ObjectIdentifier.AUTHORITY_INFO_ACCESS);
			int length = (arr == null) ? 0 : arr.size();
			for (int i = 0; i < length; i++) {
				Asn1Value v = arr.elementAt(i);
				if (v.elementAt(0).equals(ObjectIdentifier.AD_OCSP.toAsn1())) {
					tuv.add((String) new GeneralName2(
							v.elementAt(1)).getValue());
				}
			}
		}
		// Reached only when one of the flags is set, and only the constructor that takes responder
		// parameters can set them.
		if (supplementAia || overrideAia) {
			Iterator iter = responderConfigs.iterator();
			while (iter.hasNext()) {
				OCSPResponderConfig config = (OCSPResponderConfig) iter.next();
				String url = config.getOCSPResponderURL();
				// Skip wildcard responder configurations.
				if (url != null) {
					tuv.add(url);
				}
			}
		}
		// The LinkedHashSet keeps AIA URLs first, then configured ones, and drops duplicates.
		if (overrideAia || supplementAia || !tuv.isEmpty()) {
			List respConfigs = new ArrayList();
			// start off with user configured responders to create the list.
			if (responderConfigs != null) {
				respConfigs.addAll(responderConfigs);
			}

			Iterator iter = tuv.iterator();
			while (iter.hasNext()) {
				String val = (String) iter.next();

				OCSPResponderConfig responderConfig = selectResponderConfig(val,
						hash, respConfigs);
				PublicKey pkey = hash.getPublicKey();
				OcspRequestBuilder req = new OcspRequestBuilder(context, certStores, cert,
						pkey, responderConfig);
				SingleResponse resp =
						getCachedResponse(req, responderConfig, hash, revalidationDate);

				if (resp == null) {
					// Fetch and verification failures move on to the next URL, leaving their
					// message in lastError.
					byte[] respBytes = fetchResponse(req, val,
							responderConfig.getOCSPProxy());
					if (respBytes == null) {
						continue;
					}

					OcspResponse fullResp = new OcspResponse(context, certStores, respBytes);
					if (!verifyResponse(req, fullResp, responderConfig, hash, revalidationDate)) {
						continue;
					}

					// The result cannot be null here, because verifyResponse already required
					// findByCertHash to return a status.
					resp = fullResp.findByCertHash(req.encodeCertId());
					cacheResponse(resp, req, respBytes);
				}

				int status = resp.getStatus();
				if (status == 0) {
					return new ResponseStatus(0, null,
							ObjectIdentifier.AUTHORITY_INFO_ACCESS);
				} else if (status == 1) {
					ResponseStatus trs = new ResponseStatus(
							1,
							MessageUtils.builder("Certificate revoked on ")
								.append(resp.getRevocationTime())
								.append(" for reason: ")
								.append(RevocationReasons.REASON_NAMES.get(resp.getRevocationReason()))
								.toString(),
							ObjectIdentifier.AUTHORITY_INFO_ACCESS);
					return trs;
				} else if (status == 2) {
					this.lastError = "OCSP responded with CertStatus unknown.";
					return new ResponseStatus(2,
							this.lastError,
							ObjectIdentifier.AUTHORITY_INFO_ACCESS);
				}
			}

			// lastError holds the message from the last failing URL, or from an earlier call,
			// since it is never reset.
			if (lastError == null) {
				lastError = "No valid OCSP Responder URLs specified.";
			}
			return new ResponseStatus(2,
							MessageUtils.builder("Could not determine revocation status: ")
							.append(lastError).toString(), ObjectIdentifier.AUTHORITY_INFO_ACCESS);
		}

		// Reached when the AIA has no OCSP URL and neither flag is set.
		return new ResponseStatus(2, "No OCSP responders are configured.",
				ObjectIdentifier.AUTHORITY_INFO_ACCESS);
	}

	/**
	 * Get the last error, if any.
	 * @return the last error
	 */
	public String getLastError() {
		return lastError;
	}

	/**
	 * Contact the specified OCSP responder to check the certificate status of the given cert.
	 */
	public byte[] fetchResponse(OcspRequestBuilder req, String url, String proxy) {
		InputStream is = null;
		OutputStream os = null;
		try {
			// Encoding can throw CertPathValidatorException, which is caught below and recorded
			// like an I/O error.
			byte[] body = req.encode();
			URL u;
			if (proxy != null) {
				// Through a proxy, the proxy's protocol, host and port are used with the full
				// responder URL as the file part, so the request line carries the absolute URL.
				URL proxyURL = new URL(proxy);
				u = new URL(proxyURL.getProtocol(),
						proxyURL.getHost(),
						proxyURL.getPort(),
						url);
			} else {
				u = new URL(url);
			}
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			// A timeout of 0 leaves the connection's default in place.
			if (FipsModuleLoader.getConnectTimeout() != 0) {
				conn.setConnectTimeout(FipsModuleLoader.getConnectTimeout());
			}
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty(CONTENT_TYPE_HEADER, OCSP_REQUEST_MIME_TYPE);
			conn.setRequestProperty(CONTENT_LENGTH_HEADER, String.valueOf(body.length));
			os = conn.getOutputStream();
			os.write(body);
			os.flush();
			// The body is fully sent and the stream closed before the response code is read.
			os.close();

			byte[] ocspResp;
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				lastError = "HTTP response code was " + conn.getResponseCode();
				return null;
			}

			is = conn.getInputStream();
			int respLength = conn.getContentLength();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int currLength;
			byte[] bytes = new byte[BUFFER_SIZE];
			// With a known length, at most that many bytes are read; for example, 2500 bytes with
			// a 1000-byte buffer are read as 1000, 1000 and 500. A length of -1 means unknown, so
			// reading runs to end of stream.
			if (respLength != -1) {
				int remaining = respLength;
				while (remaining > 0 &&
						(currLength = is.read(bytes, 0, Math.min(bytes.length, remaining))) != -1) {
					baos.write(bytes, 0, currLength);
					remaining -= currLength;
				}
			} else {
				while ((currLength = is.read(bytes, 0, bytes.length)) != -1) {
					baos.write(bytes, 0, currLength);
				}
			}
			// The read buffer is wiped once its contents are copied into baos.
			SensitiveDataWiper.clear(bytes);
			ocspResp = baos.toByteArray();

			return ocspResp;

		} catch (IOException e) {
			lastError = e.getMessage();
			return null;
		} catch (CertPathValidatorException e) {
			lastError = e.getMessage();
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
					// ignore
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException ex) {
					// ignore
				}
			}
		}
	}

	/** Buffer size.*/
	private static final int BUFFER_SIZE = 1000;
}
