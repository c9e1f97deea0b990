/*
 * Checks a signing-key proof of possession. The signature over signedData is verified with the
 * request's subject public key, and when the proof used a password-based MAC, the MAC over the
 * public key is recomputed from the caller's shared secret. CrmfCertRequest fills the package
 * fields when it builds or parses the proof. validate() handles signature-only proofs;
 * validate(params) verifies the signature first and then the MAC, so a request without a MAC fails
 * there only after its signature has passed.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.InsufficientValidationInfoException;
import com.rsa.jsafe.cert.ValidateParameters;
import com.rsa.jsafe.cert.ValidationFailedException;
import com.rsa.jsafe.cert.crmf.ValidateSignKeyParams;
import com.rsa.jsafe.provider.SensitiveData;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

class SigningKeyPopValidator implements PopValidator {

	byte[] signedData;
	byte[] signature;
	String signatureAlg;
	
	String macAlg;

	/**
	 * Set when the proof carries a PKMACValue instead of a sender; validation then needs the
	 * shared secret.
	 */
	boolean usesMac;
	byte[] macInput;
	byte[] macValue;
	int macIterations;
	byte[] macSalt;
    
    final CrmfCertRequest request;
	
	SigningKeyPopValidator(CrmfCertRequest request) {
		this.request = request;
	}

	@Override
	public void validate() throws InvalidAlgorithmParameterException {
		// A MAC proof needs the shared secret, so the no-argument form refuses it.
		if (usesMac) {
			throw new InvalidAlgorithmParameterException(
					"Expected ValidateSignKeyParams to perform MAC. Use alternate validate method.");
		}

		verifySignature();
	}
	
    @Override
    public void validate(ValidateParameters params) {
        try {
	        if(!(params instanceof ValidateSignKeyParams)) {
	            throw new InvalidAlgorithmParameterException("Expected com.rsa.jsafe.cert.crmf.CRMFValidatePOPSignKeyParams.");
	        }

			verifySignature();
			
			ValidateSignKeyParams validateSignKeyParams = (ValidateSignKeyParams) params;
	        
			if (!usesMac) {
				throw new InvalidAlgorithmParameterException(
						"Request does not contain MAC for validation: validate parameters were not required. Use alternate method.");
			}

			if (macAlg == null) {
				throw new NoSuchAlgorithmException("Mac algorithm not supported.");
			}

			// Only decoded requests have templatePublicKey; the template key is compared with the
			// key that was MACed so a MAC over a different key cannot pass.
			if (request.templatePublicKey != null) {
			    final byte[] left = request.templatePublicKey;
	            final int leftLength = request.templatePublicKey.length - 1;
				final byte[] right = macInput;

				// Compare both encodings past their leading tag byte
				if (!ByteUtil.regionEquals(left, 1, leftLength, right, 1, right.length - 1)) {
					throw new ValidationFailedException(
							"SubjectPublicKeyInfo in POPOSigningKeyInput did not match SubjectPublicKeyInfo in the CertTemplate.");
				}
			}

			SecretKey key = null;
			
			try {
				// Derives the key the same way as CrmfCertRequest.computeMac: a PBE key from the
				// shared secret plus the stored salt and iteration count.
				PBEParameterSpec parameterSpec = new PBEParameterSpec(macSalt, macIterations);
				PBEKeySpec keySpec = new PBEKeySpec(validateSignKeyParams.getSharedSecret());
	            
	            key = ServiceFactory.createSecretKeyFactory(
	                    macAlg, request.provider, CipherProvider.allowed, null).engineGenerateSecret(keySpec);
	            
	            final MacEngine engine = ServiceFactory.createMac(macAlg, request.provider,
	                    CipherProvider.allowed);

				engine.engineInit(key, parameterSpec);
				engine.engineUpdate(macInput, 0, macInput.length);
				
				byte[] calculatedMac = engine.engineDoFinal();
				
				// Any difference in the recomputed MAC fails validation.
				if (!MessageDigest.isEqual(macValue, calculatedMac)) {
					throw new ValidationFailedException("MAC verify failed.");
				}
			} catch (NoSuchAlgorithmException e) {
				throw e;
			} catch (GeneralSecurityException e) {
				throw new ValidationFailedException("Error while computing MAC", e);
			} finally {
			    // The derived key is cleared whether or not the MAC matched.
			    SensitiveData.clear(key);
			}
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
	}

	/**
	 * Shared by both validate forms. It requires a known algorithm and a subject public key, then
	 * verifies signature over signedData.
	 */
	private void verifySignature() {
		try {
			if (signatureAlg == null) {
				throw new NoSuchAlgorithmException("Signature algorithm not supported.");
			}
			
			PublicKey subjectPublicKey = request.getSubjectPublicKey();

			if (subjectPublicKey == null) {
				throw new InsufficientValidationInfoException(
						"Proof-of-possession could not be validated: request did not contain a public key");
			}

			try {
				final JsafeSignature signEngine = ServiceFactory
								.createSignature(signatureAlg, request.provider, CipherProvider.allowed);

				signEngine.engineInitVerify(subjectPublicKey);		
				signEngine.engineUpdate(signedData, 0, signedData.length);

				if (!signEngine.engineVerify(signature)) {
					throw new SignatureException("Signature verification failed.");
				}
			} catch (NoSuchAlgorithmException e) {
				throw e;
			} catch (GeneralSecurityException e) {
			    // Verification errors other than an unknown algorithm are reported as
			    // ValidationFailedException with the cause attached.
			    throw new ValidationFailedException(
						"Proof-of-possession could not be validated.", e);
			} 
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	// Lets checked exceptions pass through methods whose interface does not declare them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
