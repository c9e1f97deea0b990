/*
 * Fetches certificates and CRLs from an LDAP directory for the CertStore API. The constructor
 * accepts either this library's LDAPCertStoreParameters or the JDK's and checks the simple-auth
 * credentials. It also splits the configured certificate and CRL attribute lists. Each lookup is
 * synchronized because all calls share the single connection field. A lookup connects, searches
 * the subtree under the search root, decodes every returned attribute value through a lazily made
 * factory, matches it against the selector, and disconnects in a finally block.
 */
package com.rsa.cryptoj.keys;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchConstraints;
import com.novell.ldap.LDAPSearchResults;
import com.rsa.jcp.LDAPCertStoreParameters;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactorySpi;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509CertSelector;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class LdapCertStore extends CertStoreSpi {

	private static final int TYPE_CERTIFICATE = 0;
	private static final int TYPE_CRL = 1;

	private final LDAPConnection connection = new LDAPConnection();

	private LDAPCertStoreParameters params;
	private final String[] certAttrs;
	private final String[] crlAttrs;
	private CertificateFactorySpi certFactory;
	private final SecurityContext provider;
	private final List sources;

	LdapCertStore(CertStoreParameters parameters, SecurityContext provider,
	    List sources) throws InvalidAlgorithmParameterException {
		super(parameters);
		this.provider = provider;
		this.sources = sources;

		if (parameters == null) {
			throw new InvalidAlgorithmParameterException(
			    "Configuration should not be null.");
		}
		// A JDK parameter object is rebuilt from only its server name and port, and an
		// UnknownHostException from that constructor becomes an InvalidAlgorithmParameterException
		// with the same message.
		if (parameters instanceof LDAPCertStoreParameters) {
			params = (LDAPCertStoreParameters) parameters;
		}
		else if (parameters instanceof java.security.cert.LDAPCertStoreParameters) {
			try {
				params = new LDAPCertStoreParameters(
				    ((java.security.cert.LDAPCertStoreParameters) parameters)
				        .getServerName(),
				    ((java.security.cert.LDAPCertStoreParameters) parameters)
				        .getPort());
			}
			catch (UnknownHostException e) {
				throw new InvalidAlgorithmParameterException(e.getMessage());
			}
		}
		else {
			throw new InvalidAlgorithmParameterException(
			    "Unsupported configuration type found.");
		}

		// auth type 1 is simple authentication with user DN and password
		if ((params.getAuthType() == 1)
		    && ((params.getUserDN() == null) || (params.getUserPassword() == null))) {
			throw new InvalidAlgorithmParameterException(
			    "Neither userDN nor password can be null if auth type is LDAP_AUTH_SIMPLE.");
		}

		// Both lists are split once here, so "a,b" yields two attribute names that every search
		// requests and collectResults reads from each entry.
		certAttrs = splitAttributes(params.getCertificateAttrs());
		crlAttrs = splitAttributes(params.getCertificateRevocationAttrs());
	}

	/**
	 * Returns null for no components, which leaves the search unfiltered; otherwise it ORs one
	 * escaped, parenthesised term per component, and an empty array gives "(|)".
	 */
	private String buildFilter(String[] entries) {
		if (entries == null) {
			return null;
		}

		StringBuffer filter = new StringBuffer("(|");
		for (int i = 0; i < entries.length; i++) {
			filter.append('(');
			filter.append(escapeFilterValue(entries[i]));
			filter.append(")");
		}
		filter.append(')');

		return new String(filter);
	}

	// Escapes characters that have a special meaning in LDAP search filters.
	private static String escapeFilterValue(String value) {
		// A backslash before a hex digit is kept as is; a backslash before any other character
		// becomes that character's hex escape; '*', '(', ')' and NUL are replaced by their hex
		// escapes.
		StringBuffer escaped = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			switch (ch) {
			case '*':
				escaped.append("\\2a");
				break;
			case '(':
				escaped.append("\\28");
				break;
			case ')':
				escaped.append("\\29");
				break;
			case '\0':
				escaped.append("\\00");
				break;
			case '\\':
				if ((i + 1 < value.length()) && (Character.digit(value.charAt(i + 1), 16) < 0)) {
					// The character after the backslash is consumed by ++i and only its low eight
					// bits are used. OR-ing in 0x100 forces three hex digits, so substring(1)
					// keeps exactly two: "\x" gives 0x178, then "178", then "\78", and a newline
					// gives "\0a".
					escaped.append('\\').append(Integer.toHexString((value.charAt(++i) & 0xFF) | 0x100).substring(1));
					break;
				}
				// A backslash at the end of the value, or one before a hex digit, is copied
				// unchanged.
				escaped.append(ch);
				break;
			default:
				escaped.append(ch);
			}
		}
		return escaped.toString();
	}

	/**
	 * Searches entries on LDAP server.
	 * 
	 * @param connection
	 *            - LDAP connection.
	 * @param rootDN
	 *            - starting search entry.
	 * @param filter
	 *            - string representation of search filter.
	 * @param attributes
	 *            - set of attributes to return with search entries.
	 * @param type
	 *            - specifies whether we are looking for certificate or CRL.
	 * @param selector
	 *            - used to narrow a search for certificates.
	 * @param crlSelector
	 *            - used to narrow a search for CRLs.
	 * @return matching certificates or CRLs, or null if the search returned no results.
	 * @throws CertStoreException
	 */
	private Collection searchLdap(LDAPConnection connection, String rootDN,
	    String filter, String[] attributes, int type, CertSelector selector,
	    CRLSelector crlSelector) throws CertStoreException {
		LDAPSearchResults results;
		try {
			// SCOPE_SUB searches the whole subtree under rootDN, and typesOnly false asks for
			// attribute values, which collectResults then decodes.
			results = connection.search(rootDN,
			    LDAPConnection.SCOPE_SUB,
			    filter,
			    attributes,
			    false);
		}
		catch (LDAPException e) {
			throw new CertStoreException(e);
		}

		return collectResults(results,
		    attributes,
		    type,
		    selector,
		    crlSelector);
	}

	/**
	 * Returns null when there are no results and a set otherwise, so an object found under several
	 * entries or attributes is kept once by its equals.
	 */
	private Collection collectResults(LDAPSearchResults results,
	    String[] attributes, int type, CertSelector selector,
	    CRLSelector crlSelector) throws CertStoreException {
		if (results == null) {
			return null;
		}
		Set returnedObjects = new HashSet();

		while (results.hasMore()) {
			LDAPEntry entry;
			try {
				entry = results.next();
			}
			catch (LDAPException e) {
				// Size, time and administrative limits abort the whole lookup, while any other
				// error on a single entry only skips that entry.
				switch (e.getResultCode()) {
				case LDAPException.SIZE_LIMIT_EXCEEDED:
					throw new CertStoreException("Size limit exceeded.", e);
				case LDAPException.TIME_LIMIT_EXCEEDED:
					throw new CertStoreException("Time limit exceeded.", e);
				case LDAPException.ADMIN_LIMIT_EXCEEDED:
					throw new CertStoreException("Admin limit exceeded.", e);
				}

				continue;
			}

			// The entry is already typed LDAPEntry, so this skips only a null entry.
			if (!(entry instanceof LDAPEntry))
				continue;

			LDAPEntry entry2 = entry;
			for (int i = 0; i < attributes.length; i++) {
				LDAPAttribute attribute = entry2.getAttribute(attributes[i]);
				if (attribute == null) {
					continue;
				}

				Enumeration enumeration = attribute.getByteValues();

				while (enumeration.hasMoreElements()) {
					byte buffer[] = (byte[]) enumeration.nextElement();

					if (buffer == null)
						continue;

					// Created on the first value that needs decoding and then reused by every
					// later lookup on this store.
					if (certFactory == null) {
						certFactory = new MultiFormatCertificateFactory(provider,
						    sources);
					}
					// Any failure while decoding or matching one value, including a value of the
					// wrong kind, drops only that value.
					try {
						switch (type) {
						case TYPE_CERTIFICATE:
							InputStream is = new ByteArrayInputStream(buffer);
							Certificate cert;
							cert = certFactory.engineGenerateCertificate(is);
							// The selector is never null here, because engineGetCertificates
							// rejects null before searching; the CRL branch relies on
							// engineGetCRLs in the same way.
							if (selector.match(cert)) {
								returnedObjects.add(cert);
							}
							break;

						case TYPE_CRL:
							is = new ByteArrayInputStream(buffer);
							CRL crl;
							crl = certFactory.engineGenerateCRL(is);
							if (crlSelector.match(crl)) {
								returnedObjects.add(crl);
							}
							break;
						}
					}
					catch (Exception checkCRL) {
					}
				}
			}
		}

		return returnedObjects;
	}

	private void connect() throws CertStoreException {
		if (connection.isConnected()) {
			return;
		}

		try {
			connection.connect(params.getNetworkAddress().getHostName(),
			    params.getPortNumber());
		}
		catch (LDAPException e) {
			throw new CertStoreException("LDAP connect call failed.", e);
		}

		// Time and size limits from the parameters are set before binding, so they apply to the
		// searches that follow.
		LDAPSearchConstraints cons = new LDAPSearchConstraints();
		cons.setTimeLimit(params.getTimeLimit());
		cons.setMaxResults(params.getSizeLimit());

		connection.setConstraints(cons);

		try {
			// auth type 1 is simple authentication with user DN and password
			if (params.getAuthType() == 1) {
				// With any other auth type no bind is made; the password becomes bytes in the
				// platform default charset.
				connection.bind(LDAPConnection.LDAP_V3,
				    params.getUserDN(),
				    params.getUserPassword().getBytes());
			}
		}
		catch (LDAPException e) {
			throw new CertStoreException("LDAP authenticate call failed.", e);
		}
	}

	/**
	 * A backslash puts the next character into the current piece, so escaped commas don't split
	 * it, and the backslash stays in the piece. Trailing empty pieces are dropped, so "a,b," gives
	 * [a, b]. Empty pieces elsewhere and surrounding spaces are kept, and an empty input gives one
	 * empty string.
	 */
	private String[] splitAttributes(String principal) {
		List parts = new ArrayList();
		int start = 0;
		for (int i = 0; i < principal.length(); i++) {
			char ch = principal.charAt(i);
			if (ch == '\\') {
				i++;
			}
			else if (ch == ',') {
				parts.add(principal.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(principal.substring(start));
		while ((principal.length() != 0) && !parts.isEmpty()
		    && (((String) parts.get(parts.size() - 1)).length() == 0)) {
			parts.remove(parts.size() - 1);
		}
		return (String[]) parts.toArray(new String[parts.size()]);
	}

	/**
	 * Errors from disconnect are ignored so that, when called from a finally block, they never
	 * replace the lookup's result or its exception.
	 */
	private void disconnect() {
		if (!connection.isConnected()) {
			return;
		}

		try {
			connection.disconnect();
		}
		catch (LDAPException e) {
		}
	}

	/**
	 * Only an X509CRLSelector is accepted; the search has no filter, so every entry under the
	 * search root is read and only the selector narrows the CRLs.
	 */
	public synchronized Collection engineGetCRLs(CRLSelector certSelector) throws CertStoreException {
		if ((certSelector == null)
		    || !(certSelector instanceof X509CRLSelector)) {
			throw new CertStoreException(
			    "crlSelector must be of type X509CRLSelector.");
		}

		try {
			connect();
			return searchLdap(connection,
			    params.getSearchRoot(),
			    null,
			    crlAttrs,
			    TYPE_CRL,
			    null,
			    certSelector);
		}
		finally {
			disconnect();
		}
	}

	public synchronized Collection engineGetCertificates(CertSelector selector)
	    throws CertStoreException {
		String filter;

		// A null or non-X509 selector is rejected. The selector then supplies both the LDAP filter
		// and the final exact match on each decoded certificate.
		if ((selector == null) || !(selector instanceof X509CertSelector)) {
			throw new CertStoreException(
			    "certSelector must be of type X509CertSelector.");
		}

		String[] principalComponents = null;
		X500Principal subject = ((X509CertSelector) selector).getSubject();
		if ((subject != null) && (subject.getName() != null)
		    && (subject.getName().length() != 0)) {
			// Subject components are split on unescaped commas, so for "CN=a,O=b" the filter is
			// "(|(CN=a)(O=b))".
			principalComponents = splitAttributes(subject.getName());
		}

		// With no subject the filter is null and every entry under the root is read; with a
		// subject the filter keeps entries matching any one component, and the selector does the
		// rest.
		filter = buildFilter(principalComponents);

		try {
			connect();
			return searchLdap(connection,
			    params.getSearchRoot(),
			    filter,
			    certAttrs,
			    TYPE_CERTIFICATE,
			    selector,
			    null);
		}
		finally {
			// Disconnecting after every call means the next lookup connects again and, for auth
			// type 1, binds again.
			disconnect();
		}
	}
}
