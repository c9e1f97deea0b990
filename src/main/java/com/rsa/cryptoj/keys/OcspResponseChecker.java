/*
 * Validates an OCSP response supplied in the parameters for one certificate, without contacting
 * any responder. validate parses the bytes, then checks in order: that the responder ID matches
 * the trusted responder certificate, that the signature verifies with that certificate's key, that
 * the nonce matches, that an entry exists for the subject under the CA's key, and that the
 * evaluation time falls within thisUpdate and nextUpdate. The first check that fails returns
 * status 1 with its message. Otherwise the entry's own status decides the result, and every result
 * is labelled with SHA-1 as its digest identifier.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jcp.OCSPWithResponseParameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import support.text.format.util.MessageUtils;

@SuppressWarnings("boxing")
public class OcspResponseChecker implements OcspResponseValidator
{
    private final SecurityContext context;
    private final List certificates;
    private final OCSPWithResponseParameters parameters;

    public OcspResponseChecker(SecurityContext context, List certificates, OCSPWithResponseParameters params)
    {
        this.context = context;
        this.certificates = certificates;
        parameters = params;
    }

    @Override
    public ResponseStatus validate(X509Certificate subject, TrustAnchorContext ca, Date evaluationTime) throws InvalidAlgorithmParameterException
    {
        // The response bytes are parsed again on every call; nothing is cached between
        // validations.
        OcspResponse response = new OcspResponse(context, certificates, parameters.getResponseBytes());
        if (!response.isValid())
        {
            return new ResponseStatus(1,
                                      response.getErrorMessage(),
                                      ObjectIdentifier.DIGEST_SHA_1);
        }
        // Identity is checked before the signature, so a response naming some other responder
        // fails without any verification being attempted.
        if (!response.matchesResponder(parameters.getTrustedResponderCert()))
        {
            return new ResponseStatus(1,
                                      "ResponderID in response did not match responder certificate.",
                                      ObjectIdentifier.DIGEST_SHA_1);
        }
        if (!response.verifySignature(parameters.getTrustedResponderCert().getPublicKey()))
        {
            return new ResponseStatus(1,
                                      "Could not verify OCSP response.",
                                      ObjectIdentifier.DIGEST_SHA_1);
        }
        if (!response.matchesNonce(parameters.getExpectedNonce()))
        {
            return new ResponseStatus(1,
                                      "Incorrect nonce returned in response.",
                                      ObjectIdentifier.DIGEST_SHA_1);
        }

        // The lookup recomputes each entry's CertID from the subject and the CA's public key, and
        // uses the first entry that matches.
        SingleResponse sr = response.findSingleResponse(subject, ca.getPublicKey());
        if (sr == null)
        {
            return new ResponseStatus(1,
                                      "OCSP Response did not contain the status for the certificate.",
                                      ObjectIdentifier.DIGEST_SHA_1);
        }

        // A response dated after the evaluation time is rejected; for example, a thisUpdate one
        // minute later than evaluationTime fails here.
        if (sr.getThisUpdate().after(evaluationTime))
        {
            return new ResponseStatus(1, "Unreliable responder: thisUpdate was later than current time.",
                                      ObjectIdentifier.DIGEST_SHA_1);
        }

        // A response whose nextUpdate is before the evaluation time is stale; for example, a
        // nextUpdate one hour earlier than evaluationTime fails here.
        if (sr.getNextUpdate() != null && sr.getNextUpdate().before(evaluationTime))
        {
            return new ResponseStatus(1, "Unreliable responder: nextUpdate was earlier than current time.",
                                      ObjectIdentifier.DIGEST_SHA_1);
        }

        // The entry status is 0 for good, 1 for revoked and 2 for unknown, and each maps to the
        // same result code.
        switch (sr.getStatus())
    	{
    	case 0:
    		return new ResponseStatus(0,
                                      null, ObjectIdentifier.DIGEST_SHA_1);
        case 1:
		// The revocation message adds the revocation time and the reason name looked up by its
		// numeric code.
		return new ResponseStatus(1,
	                                  MessageUtils.newBuilder("Certificate revoked on ").append(sr.getRevocationTime()).append(" for reason: ").append(RevocationReasons.REASON_NAMES.get(sr.getRevocationReason())).toString(), ObjectIdentifier.DIGEST_SHA_1);
	default:
            // Status 2 gives an "unknown" result, and any other value gives an "invalid status"
            // result, both with result code 2.
            if (sr.getStatus() == 2)
        	{
                return new ResponseStatus(2,
                                          "Certificate revocation status unknown: ",
                                          ObjectIdentifier.DIGEST_SHA_1);
        	}
        	else
        	{
    			return new ResponseStatus(2,
    				"Response contained invalid status.", ObjectIdentifier.DIGEST_SHA_1);
        	}
    	}
    }
}
