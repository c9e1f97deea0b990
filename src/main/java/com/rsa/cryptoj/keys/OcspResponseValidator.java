/*
 * Declares how an OCSP response is checked for one certificate against a TrustAnchorContext at a
 * given validation date, with the outcome returned as a ResponseStatus. The interface also fixes
 * three integer status codes and the error texts that implementations can report.
 */
package com.rsa.cryptoj.keys;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.X509Certificate;
import java.util.Date;

public interface OcspResponseValidator
{
    /**
     * The three status codes are distinct values 0, 1 and 2, so callers can compare them directly
     * with ==.
     */
    public static final int STATUS_VALID = 0;
    public static final int STATUS_INVALID = 1;
    public static final int STATUS_UNKNOWN = 2;
    public static final String ERROR_THIS_UPDATE_IN_FUTURE = "Unreliable responder: thisUpdate was later than current time.";
    public static final String ERROR_CERT_STATUS_UNKNOWN = "OCSP responded with CertStatus unknown.";
    public static final String ERROR_NEXT_UPDATE_PASSED = "Unreliable responder: nextUpdate was earlier than current time.";
    public static final String ERROR_STATUS_MISSING = "OCSP Response did not contain the status for the certificate.";
    public static final String ERROR_RESPONDER_ID_MISMATCH = "ResponderID in response did not match responder certificate.";
    public static final String ERROR_NONCE_MISMATCH = "Incorrect nonce returned in response.";
    public static final String ERROR_SIGNATURE_INVALID = "Could not verify OCSP response.";
    public static final String ERROR_NO_RESPONDER_CERT = "No responder certificate available to verify OCSP response.";
    public static final String ERROR_RESPONDER_NOT_AUTHORIZED = "Responder was not authorized for signing OCSP responses.";
    public static final String ERROR_INVALID_STATUS = "Response contained invalid status.";

    /**
     * Problems with the parameters themselves are reported through
     * InvalidAlgorithmParameterException rather than through the returned status.
     */
    ResponseStatus validate (final X509Certificate certificate, final TrustAnchorContext context, final Date validationDate) throws InvalidAlgorithmParameterException;
}
