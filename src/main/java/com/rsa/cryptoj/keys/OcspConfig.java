/*
 * Turns OCSP and CRL distribution point settings, read from Java security properties and system
 * properties, into parameter objects. resolveParameters prefers caller-supplied OCSP parameters.
 * Otherwise, when ocsp.enable is "true", it builds one responder config from a URL and an optional
 * responder certificate, chosen by subject name or by issuer plus serial number. That certificate
 * is looked up first among the trust anchors and then in the cert stores. getCrlDpParameters
 * builds CRLDP parameters with an optional HTTP proxy URI. Every method is static; the only
 * mutable state is nextUpdateIntervalMillis, which each read recomputes.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jcp.OCSPParameters;
import com.rsa.jcp.OCSPResponderConfig;
import com.rsa.jcp.OCSPWithRespondersParameters;
import com.rsa.jsafe.provider.CRLDPParameters;

import support.text.format.util.MessageUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OcspConfig
{
    public static final String SUN_CRLDP_PROPERTY = "com.sun.security.enableCRLDP";
    public static final String IBM_CRLDP_PROPERTY = "com.ibm.security.enableCRLDP";
    public static final String OCSP_ENABLE_PROPERTY = "ocsp.enable";
    public static final String OCSP_RESPONDER_URL_PROPERTY = "ocsp.responderURL";
    public static final String OCSP_RESPONDER_SUBJECT_PROPERTY = "ocsp.responderCertSubjectName";
    public static final String OCSP_RESPONDER_ISSUER_PROPERTY = "ocsp.responderCertIssuerName";
    public static final String OCSP_RESPONDER_SERIAL_PROPERTY = "ocsp.responderCertSerialNumber";
    public static final String OCSP_NEXT_UPDATE_PROPERTY = "com.rsa.ocsp.nextUpdateIntervalSeconds";
    /**
     * 900000 ms is 15 minutes.
     */
    private static final long DEFAULT_NEXT_UPDATE_MILLIS = 900000L;
    /**
     * Rewritten by every getNextUpdateIntervalMillis call, so it only ever holds the most recently
     * computed value.
     */
    private static long nextUpdateIntervalMillis;
    private static final Pattern COLON_OR_SPACE_PATTERN;

    private OcspConfig() {
    }

    /**
     * The property is in seconds and is multiplied by 1000, so "60" gives 60000 ms; an unset
     * property gives the default, and so does any value Long.parseLong rejects, through the catch.
     */
    static long getNextUpdateIntervalMillis() {
        try {
            OcspConfig.nextUpdateIntervalMillis = ((Security.getProperty(OcspConfig.OCSP_NEXT_UPDATE_PROPERTY) == null) ? 900000L : (Long.parseLong(Security.getProperty(OcspConfig.OCSP_NEXT_UPDATE_PROPERTY)) * 1000L));
        }
        catch (Exception e) {
            OcspConfig.nextUpdateIntervalMillis = 900000L;
        }
        return OcspConfig.nextUpdateIntervalMillis;
    }

    /**
     * Caller-supplied parameters win without any property being read; null comes back when OCSP is
     * not enabled by property.
     */
    static OCSPParameters resolveParameters (final PKIXParameters params, final OCSPParameters ocspParams) throws InvalidAlgorithmParameterException {
        if (ocspParams != null) {
            return ocspParams;
        }
        final OCSPResponderConfig responderConfig = buildResponderConfig(params);
        if (responderConfig == null) {
            return null;
        }
        // Exactly one of the two flags is true: url when a responder URL is configured, cert
        // otherwise.
        final boolean url = responderConfig.getOCSPResponderURL() != null;
        final boolean cert = !url;
        return new OCSPWithRespondersParameters(Arrays.asList(responderConfig), url, cert);
    }

    /**
     * The subject name takes precedence over issuer plus serial, and setting only one of issuer
     * and serial is an error. With neither set, no certificate is searched for, and the config
     * carries only the URL, which may itself be null.
     */
    private static OCSPResponderConfig buildResponderConfig (final PKIXParameters params) throws InvalidAlgorithmParameterException {
        X509CertSelector certSelector = null;
        X509Certificate responderCert = null;
        if (!isOcspEnabled()) {
            return null;
        }
        final String responderUrl = getResponderUrl();
        final String subject = getResponderSubjectName();
        final String issuer = getResponderIssuerName();
        BigInteger serialNumber;
        try {
            serialNumber = getResponderSerialNumber();
        }
        catch (NumberFormatException e) {
            // A serial that is not hexadecimal after separators are stripped ends up here.
            throw new InvalidAlgorithmParameterException("Invalid value for security property: ocsp.responderCertSerialNumber");
        }
        try {
            if (subject != null) {
                certSelector = new X509CertSelector();
                // setSubject parses the string as a distinguished name and throws IOException if
                // it cannot, which the catch below converts.
                certSelector.setSubject(subject);
            }
            else if (issuer != null && serialNumber != null) {
                certSelector = new X509CertSelector();
                certSelector.setIssuer(issuer);
                certSelector.setSerialNumber(serialNumber);
            }
            else if (issuer != null || serialNumber != null) {
                throw new InvalidAlgorithmParameterException("Security properties: ocsp.responderCertIssuerName and ocsp.responderCertSerialNumber should both be set.");
            }
        }
        catch (IOException e) {
            throw new InvalidAlgorithmParameterException(MessageUtils.newBuilder("Invalid name read from OCSP security properties.").append(e.getMessage()).toString());
        }
        // Once a selector exists, failing to find a matching certificate is an error, not a
        // fallback to URL-only.
        if (certSelector != null) {
            try {
                responderCert = findResponderCertificate(params, certSelector);
            }
            catch (CertStoreException e2) {
                throw new InvalidAlgorithmParameterException("Error accessing CertStore.");
            }
            if (responderCert == null) {
                throw new InvalidAlgorithmParameterException("Could not find the OCSP responder certificate specified.");
            }
        }
        return new OCSPResponderConfig(responderUrl, responderCert);
    }

    /**
     * Strips one pair of surrounding double quotes, so "\"CN=R\"" becomes "CN=R"; a lone quote
     * character is returned unchanged because its length is below 2.
     */
    private static String unquote (final String s) {
        if (s.length() >= 2 && s.charAt(0) == '\"' && s.charAt(s.length() - 1) == '\"') {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    /**
     * Trust anchors are checked first. An anchor given only as a name and key aborts the search
     * with an exception, even if a later anchor would match. After that, the first certificate
     * from the first store with any match is returned and cast to X509Certificate.
     */
    private static X509Certificate findResponderCertificate (final PKIXParameters params, final X509CertSelector certSelector) throws InvalidAlgorithmParameterException, CertStoreException {
        for (final TrustAnchor anchor : params.getTrustAnchors()) {
            final X509Certificate trustAnchorCert = anchor.getTrustedCert();
            if (trustAnchorCert == null) {
                throw new InvalidAlgorithmParameterException("Responder certificate which is also a TrustAnchor must be specified using a certificate.");
            }
            if (certSelector.match(trustAnchorCert)) {
                return trustAnchorCert;
            }
        }
        for (final CertStore cs : params.getCertStores()) {
            final Collection<? extends Certificate> results = cs.getCertificates(certSelector);
            final Iterator<? extends Certificate> iter = results.iterator();
            if (iter.hasNext()) {
                return (X509Certificate) iter.next();
            }
        }
        return null;
    }

    /**
     * Same 15-minute value as DEFAULT_NEXT_UPDATE_MILLIS, returned without reading any property.
     */
    static long defaultNextUpdateInterval () {
        return 900000L;
    }

    static CRLDPParameters getCrlDpParameters () throws InvalidAlgorithmParameterException {
        if (!isCrlDpEnabled()) {
            return null;
        }
        // The proxy URI is built only when both host and port are set; otherwise it stays null.
        final String s = System.getProperty("http.proxyHost");
        final String proxyPortStr = System.getProperty("http.proxyPort");
        URI uri = null;
        if (s != null && proxyPortStr != null) {
            try {
                if (s.indexOf("//") == -1) {
                    final int proxyPort = Integer.parseInt(proxyPortStr);
                    uri = new URI(null, null, s, proxyPort, null, null, null);
                }
                else {
                    uri = new URI(s + ":" + proxyPortStr);
                }
            }
            catch (URISyntaxException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
            catch (NumberFormatException e2) {
                throw new InvalidAlgorithmParameterException(e2);
            }
        }
        return new CRLDPParameters(null, false, uri);
    }

    private static boolean isOcspEnabled () {
        return "true".equalsIgnoreCase(Security.getProperty(OcspConfig.OCSP_ENABLE_PROPERTY));
    }

    private static boolean isCrlDpEnabled () {
        // The IBM property is read only when the Sun one is absent, so a Sun value of "false" wins
        // over an IBM value of "true".
        String s = System.getProperty(OcspConfig.SUN_CRLDP_PROPERTY);
        if (s == null) {
            s = System.getProperty(OcspConfig.IBM_CRLDP_PROPERTY);
        }
        return "true".equalsIgnoreCase(s);
    }

    private static String getResponderUrl () {
        final String propertyValue = Security.getProperty(OcspConfig.OCSP_RESPONDER_URL_PROPERTY);
        // An empty value counts as unset.
        if (propertyValue == null || propertyValue.length() == 0) {
            return null;
        }
        return propertyValue;
    }

    private static String getResponderSubjectName () {
        final String propertyValue = Security.getProperty(OcspConfig.OCSP_RESPONDER_SUBJECT_PROPERTY);
        if (propertyValue == null || propertyValue.length() == 0) {
            return null;
        }
        return unquote(propertyValue);
    }

    private static String getResponderIssuerName () {
        final String propertyValue = Security.getProperty(OcspConfig.OCSP_RESPONDER_ISSUER_PROPERTY);
        if (propertyValue == null || propertyValue.length() == 0) {
            return null;
        }
        return unquote(propertyValue);
    }

    private static BigInteger getResponderSerialNumber () {
        final String propertyValue = Security.getProperty(OcspConfig.OCSP_RESPONDER_SERIAL_PROPERTY);
        if (propertyValue == null || propertyValue.length() == 0) {
            return null;
        }
        // Strip separators so that values like "01:ab cd" parse as hex.
        final Matcher matcher = OcspConfig.COLON_OR_SPACE_PATTERN.matcher(propertyValue);
        // A value made only of separators leaves an empty string, which BigInteger rejects with
        // NumberFormatException, converted by buildResponderConfig.
        final String hex = matcher.replaceAll("");
        return new BigInteger(hex, 16);
    }

    static {
        // Matches a single colon or space; tabs and other whitespace are not stripped.
        COLON_OR_SPACE_PATTERN = Pattern.compile("[: ]");
    }
}
