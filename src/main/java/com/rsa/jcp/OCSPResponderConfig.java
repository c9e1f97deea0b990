package com.rsa.jcp;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * One OCSP responder: its URL (null: any responder whose certificate is trusted), its trusted
 * certificate, the digest of the request's certificate IDs, request signing (key, algorithm and
 * the certificates sent with it, the first naming the requestor), the nonce, the tolerance in
 * seconds for the response times, checking of the responder's own certificate, and the HTTP proxy.
 */
public class OCSPResponderConfig implements Cloneable {

    private String responderURL;
    /**
     * Fixed at construction; of the two constructor values only the URL can be changed later.
     */
    private final X509Certificate trustedResponderCert;
    /**
     * Certificate IDs are hashed with SHA1 unless setDigestAlgorithm changes it; nonces are on by
     * default and the time tolerance starts at 0 seconds.
     */
    private String digestAlgorithm = "SHA1";
    private PrivateKey signingKey;
    private String signingAlgorithm;
    private List extraCerts;
    private boolean nonceInUse = true;
    private int timeTolerance;
    private boolean responderRevocationChecking;
    private String ocspProxy;

    public OCSPResponderConfig(String responderURL) {
        this(responderURL, null);
    }

    public OCSPResponderConfig(String responderURL, X509Certificate trustedResponderCert) {
        this.responderURL = responderURL;
        this.trustedResponderCert = trustedResponderCert;
    }

    public String getOCSPResponderURL() {
        return responderURL;
    }

    public void setResponderURL(String responderURL) {
        this.responderURL = responderURL;
    }

    public X509Certificate getTrustedResponderCert() {
        return trustedResponderCert;
    }

    public String getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public void setDigestAlgorithm(String digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    /** Signs the requests with the key and algorithm, sending the certificates with them. */
    public void setSigning(PrivateKey signingKey, String signingAlgorithm, List extraCerts) {
        this.signingKey = signingKey;
        this.signingAlgorithm = signingAlgorithm;
        // The list is kept as passed, so later changes the caller makes to it are seen here.
        this.extraCerts = extraCerts;
    }

    /**
     * Signing counts as enabled whenever a key is set; the algorithm and certificates are not
     * looked at.
     */
    public boolean isSigningEnabled() {
        return signingKey != null;
    }

    public PrivateKey getSigningKey() {
        return signingKey;
    }

    public String getSigningAlgorithm() {
        return signingAlgorithm;
    }

    public List getExtraCerts() {
        return extraCerts;
    }

    public boolean isNonceInUse() {
        return nonceInUse;
    }

    public void setNonceInUse(boolean nonceInUse) {
        this.nonceInUse = nonceInUse;
    }

    public int getTimeTolerance() {
        return timeTolerance;
    }

    public void setTimeTolerance(int timeTolerance) {
        this.timeTolerance = timeTolerance;
    }

    public boolean isResponderRevocationCheckingEnabled() {
        return responderRevocationChecking;
    }

    public void setResponderRevocationChecking(boolean responderRevocationChecking) {
        this.responderRevocationChecking = responderRevocationChecking;
    }

    public String getOCSPProxy() {
        return ocspProxy;
    }

    public void setOCSPProxy(String ocspProxy) {
        this.ocspProxy = ocspProxy;
    }

    /**
     * Shallow copy: the clone shares the signing key, the trusted certificate and the extra
     * certificate list with this one.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
