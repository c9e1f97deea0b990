/*
 * Validates an X.509 certificate path against trust anchors taken from X509V1ValidatorParameters.
 * validate checks the path type and parameter class, then fixes the validation date, defaulting to
 * now. It selects candidate anchors and tries each in turn with validateAnchor; the first anchor
 * that yields a key produces the result. validateAnchor walks the path from its last certificate
 * to its first, checking in order the signature, validity, issuer-name chaining and optionally
 * revocation, and then carries the certificate's key forward. A failing check does not throw; it
 * records failureReason and returns null, and validate throws with that reason only after every
 * anchor has failed.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jcp.X509V1ValidatorParameters;
import com.rsa.jcp.X509V1ValidatorResult;

import support.text.format.util.MessageUtils;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Validates X.509 certificate paths against a set of trust anchors using X509V1ValidatorParameters.
 */
public final class PkixPathValidator2 extends PathValidator
{
	/**
	 * Set by validate and read by validateAnchor, so validateAnchor is only meaningful inside a
	 * validate call.
	 */
	private X509V1ValidatorParameters	validatorParams;
	private List				certs;
	private final DebugLogger logger = new DebugLogger();

	PkixPathValidator2 (SecurityContext ctx, List providers)
	{
		super (ctx, providers);
	}

	private static final String VALIDITY_FAILED_MESSAGE = "Validity check failed: ";

	/**
	 * Returns the working public key after the certificate at index 0, or null with failureReason
	 * set. With an empty path the loop is skipped and the anchor's own key is returned.
	 */
	private PublicKey validateAnchor (TrustAnchor anchor, CertPath certPath)
		throws InvalidAlgorithmParameterException, CertPathValidatorException
	{
		X500Principal prevSubject;
		PublicKey prevKey;

		// An anchor carries either a whole trusted certificate or just a CA name and key; both
		// supply the initial expected issuer and verifying key.
		if (anchor.getTrustedCert () != null)
		{
			prevSubject = anchor.getTrustedCert ().getSubjectX500Principal ();
			prevKey = anchor.getTrustedCert ().getPublicKey ();
		}
		else
		{
			prevSubject = anchor.getCA ();
			prevKey = anchor.getCAPublicKey ();
		}

		// A fresh CrlValidator is built for each anchor, so revocation state is not shared between
		// anchors.
		CrlValidator crlValidator = new CrlValidator(this.validatorParams, certPath, anchor);

		//
		// INITIALIZATION
		//

		if(DebugLogger.isEnabled())
			logger.log("reversing entries in the cert path");

		//
		// BASIC CERTIFICATE PROCESSING
		//
		if(DebugLogger.isEnabled())
			logger.log("basic certificate processing");
		// Walks indices certCount-1 down to 0; for three certificates the order is 2, 1, 0, so the
		// last list element is checked first against the anchor.
		for (int index = certCount; --index >= 0; )
		{
			X509Certificate cert = (X509Certificate) certs.get (index);

			if(DebugLogger.isEnabled())
			{
				logger.log("-----------------------------------------------");
				logger.log(MessageUtils.newBuilder("verifying current certificate, SubjectX500Principal: ").
						append(cert.getSubjectX500Principal()).toString());
			}

			// Rejecting this signature OID throws rather than returning null, so it aborts
			// validation for every remaining anchor, not just this one.
			if("1.2.840.113549.1.1.2".equalsIgnoreCase(cert.getSigAlgOID ()))
				throw new CertPathValidatorException ("MD2 signature only allowed for a Trust Anchor");

			// 1. Verify that the signature of certificate, n, can be verified with the working public key
			try
			{
				if(DebugLogger.isEnabled())
					logger.log("verifying public key");
				// prevKey is the anchor key for the first step, then the previous certificate's
				// key.
				cert.verify (prevKey);
				if(DebugLogger.isEnabled())
					logger.log("public key verified");
			}
			catch (GeneralSecurityException e)
			{
				failureReason = e.getMessage ();
				return null;
			}

			// 2. Check the validity dates
			try
			{
				if(DebugLogger.isEnabled())
					logger.log("checking validity, current time " + this.validationDate);

				// Checked against validationDate, which is the parameters' date or the time
				// validate began.
				cert.checkValidity (this.validationDate);
				if(DebugLogger.isEnabled())
					logger.log("time verified");
			}
			catch (GeneralSecurityException e)
			{
				failureReason = MessageUtils.newBuilder(VALIDITY_FAILED_MESSAGE).append(e.getMessage()).toString();
				return null;
			}

			// 3. Check that the current cert was issued by the previous cert (chaining)
			if(DebugLogger.isEnabled())
				logger.log("checking name chaining");
			// The issuer must equal the subject of the anchor or of the certificate processed just
			// before.
			if (!cert.getIssuerX500Principal ().equals (prevSubject))
			{
				failureReason = NAME_CHAINING_FAILED;
				return null;
			}
			if(DebugLogger.isEnabled())
				logger.log("name chaining verified");

			// Revocation checking
			if (this.validatorParams.isRevocationEnabled())
			{
				if(DebugLogger.isEnabled())
					logger.log("checking revocation status");

				// Revocation is checked using the issuer's key, that is, the current working key
				// before it is replaced.
				CrlValidationResult revocationStatus = crlValidator.checkRevocation(cert, prevKey);

				if (!revocationStatus.valid)
				{
					failureReason = revocationStatus.reason;
					return null;
				}
				
				if(DebugLogger.isEnabled())
					logger.log("revocation status verified");
			}

			// Prepare for next certificate
			if(DebugLogger.isEnabled())
				logger.log("Preparing for next certificate..");

			try
			{
				// The certificate's key becomes the working key; a DSA key without parameters
				// takes them from the current working key.
				prevKey = applyDsaParameters (cert.getPublicKey (), prevKey);
			}
			catch (GeneralSecurityException e)
			{
				// the key could not be built with inherited parameters; try decoding it
				// as an EC point with the working key's parameters
				try
				{
					// The EC fallback is tried only for X509CertImpl certificates; others rethrow
					// and end up with INHERITED_PARAMS_FAILED.
					if (cert instanceof X509CertImpl)
						prevKey = decodeEcPublicKey (
								CertificateAccess.getCertInfoBytes ((X509CertImpl) cert), prevKey);
					else
						throw e;
				}
				catch (GeneralSecurityException eUp)
				{
					failureReason = INHERITED_PARAMS_FAILED;
					return null;
				}
			}

			// This subject is the issuer name the next certificate must carry.
			prevSubject = cert.getSubjectX500Principal ();
		}
		return prevKey;
	}

	@Override
	public CertPathValidatorResult validate (CertPath certPath, CertPathParameters params)
		throws InvalidAlgorithmParameterException, CertPathValidatorException
	{
		if (!certPath.getType ().equals ("X.509"))
		{
			throw new CertPathValidatorException ("Cert path must be a X.509 cert path");
		}
		if (!(params instanceof X509V1ValidatorParameters))
		{
			throw new InvalidAlgorithmParameterException ("Parameters must be X509V1ValidatorParameters");
		}
		this.validatorParams = (X509V1ValidatorParameters) params;
		this.validationDate = this.validatorParams.getDate ();

		if (this.validationDate == null)
		{
			this.validationDate = new Date ();
		}

		this.certs = certPath.getCertificates ();
		this.certCount = this.certs.size ();


		Set trustAnchors;
		// With no certificates every configured anchor is a candidate; otherwise only those
		// findTrustAnchors matches to the last certificate.
		if (this.certCount == 0)
		{
			trustAnchors = this.validatorParams.getTrustAnchors ();
		}
		else
		{
			trustAnchors = X500NameEncoder.findTrustAnchors ((X509Certificate)
					this.certs.get (this.certs.size () - 1), this.validatorParams.getTrustAnchors ());
		}

		if(DebugLogger.isEnabled())
		{
			logger.log("getting the set of trust anchors and attempting to validate the path");
			logger.log(MessageUtils.newBuilder("Number of trust anchors: ").append(trustAnchors.size()).toString());
		}
		// Anchors are tried in the set's iteration order, and the first success wins.
		for (final Object element : trustAnchors)
		{
			TrustAnchor anchor = (TrustAnchor) element;
			if(DebugLogger.isEnabled())
				logger.log("Validating path for trust anchor: " + anchor);
			PublicKey publicKey = validateAnchor (anchor, certPath);
			if (publicKey != null)
			{
				if(DebugLogger.isEnabled())
				{
					logger.log("Validation passed for trust anchor");
					logger.log("_______________________________________________");
				}
				return new X509V1ValidatorResult (anchor, publicKey);
			}
		}
		// failureReason holds whatever the most recent failing check recorded; the generic text is
		// used only when none was set.
		if (this.failureReason == null)
		{
			this.failureReason = "Could not validate path.";
		}
		throw new CertPathValidatorException (this.failureReason);
	}
}
