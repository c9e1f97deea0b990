/*
 * Checks a legacy encrypted-key proof of possession by recovering the private key the requester
 * sent and testing that it pairs with the request's public key. CrmfCertRequest.parseLegacyPop
 * fills the package fields from the EncryptedValue. validate then unwraps the symmetric key with
 * the caller's decrypt key, decrypts the PKCS#8 private key with it, and rebuilds that key with a
 * key factory for the subject key algorithm. The pair is tested by an RSA round trip, an ECDSA
 * sign-and-verify, or by recomputing a Diffie-Hellman public value.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.InsufficientValidationInfoException;
import com.rsa.jsafe.cert.ValidateParameters;
import com.rsa.jsafe.cert.ValidationFailedException;
import com.rsa.jsafe.cert.crmf.POPPrivateKeySpec.KeyType;
import com.rsa.jsafe.cert.crmf.ValidateEncryptedKeyParams;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.SecretKeySpec;

class EncryptedKeyPopValidator implements PopValidator {

	/**
	 * Transform parts of the symmetric algorithm: index 0 is the algorithm; when there is more
	 * than one part, indexes 1 and 2 are the mode and padding.
	 */
	String[] symAlg;
	String asymAlg;
	/**
	 * Null means the symmetric cipher is initialised without parameters.
	 */
	AlgorithmParameterSpec algParams;
	byte[] encryptedKey;
    byte[] encryptedContent;
    /**
     * Selects the pairing test in checkEncryptedKey.
     */
    final KeyType keyType;
    final CrmfCertRequest request;
	
	EncryptedKeyPopValidator(final CrmfCertRequest certRequest, final KeyType keyType) {
		this.keyType = keyType;
		this.request = certRequest;
	}

	@Override
	public void validate() throws InvalidAlgorithmParameterException {
		throw new InvalidAlgorithmParameterException(
				"Validation parameters were expected (com.rsa.jsafe.cert.crmf.ValidateEncryptedKeyParams)");
	}

	@Override
	public void validate(ValidateParameters validateParams) {
		try {
			if ( !(validateParams instanceof ValidateEncryptedKeyParams) ) {
				throw new InvalidAlgorithmParameterException(
						"Expected com.rsa.jsafe.cert.crmf.ValidateEncryptedKeyParams");
			}
			
			if (request.getSubjectPublicKey() == null) {
				throw new InsufficientValidationInfoException(
						"Proof-of-possession could not be validated: request did not contain a public key");
			}

			if (asymAlg == null) {
				throw new NoSuchAlgorithmException(
						"Asymmetric algorithm specified in request POP not supported for CRMF.");
			}

			if (symAlg == null) {
				throw new NoSuchAlgorithmException(
						"Symmetric algorithm specified in request POP not supported for CRMF.");
			}

			PrivateKey decryptKey = ((ValidateEncryptedKeyParams) validateParams)
					.getDecryptKey();

			try {
				final CipherEngine asymEngine = (CipherEngine) ServiceFactory.createCipher(
								asymAlg, request.provider, CipherProvider.allowed);

				asymEngine.engineInit(Cipher.DECRYPT_MODE, decryptKey, null);

				// The asymmetric step yields the raw symmetric key bytes.
				byte[] output = asymEngine.engineDoFinal(encryptedKey, 0, encryptedKey.length);
				
				final SecretKey secretKey = new SecretKeySpec(output, symAlg[0]);
	            
	            BaseCipherSpi symEngine = (BaseCipherSpi) ServiceFactory.createCipher(
	                            symAlg[0], request.provider, CipherProvider.allowed);
	            
	            // Mode and padding are set only when the transform has more than one part.
	            if (symAlg.length > 1) {
	                symEngine.engineSetMode(symAlg[1]);
	                symEngine.engineSetPadding(symAlg[2]);
	            }            
	            
	            if (algParams != null) {
	                symEngine.engineInit(Cipher.DECRYPT_MODE, secretKey, algParams, null);
	            } else {
	                symEngine.engineInit(Cipher.DECRYPT_MODE, secretKey, null);
	            }            
	            
	            output = symEngine.engineDoFinal(encryptedContent, 0, encryptedContent.length);
	            
				// The decrypted content is read as a PKCS#8 private key of the same algorithm as
				// the subject public key.
				PrivateKey key = ServiceFactory.createKeyFactory(
	                    request.getSubjectPublicKey().getAlgorithm(), request.provider,
	                    CipherProvider.allowed, null).engineGeneratePrivate(
				        new PKCS8EncodedKeySpec(output));

				checkEncryptedKey(request.getSubjectPublicKey(), key);
			} catch (NoSuchAlgorithmException e) {
				throw e;
			} catch (ValidationFailedException e) {
				throw e;
			} catch (InvalidKeySpecException e) {
				throw new ValidationFailedException("Decrypted value was not a valid private key", e);
			} catch (GeneralSecurityException e) {
				throw new ValidationFailedException("Encrypted key could not be validated.", e);
			}
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	/**
	 * For ENCIPHERMENT, RSA keys get an encrypt-decrypt round trip, EC keys a sign-and-verify, and
	 * other types are refused. For KEY_AGREEMENT, DH keys get a recomputed public value, EC keys a
	 * sign-and-verify, and other types are refused.
	 */
	private void checkEncryptedKey(PublicKey publicKey, PrivateKey key)
			throws ValidationFailedException, InvalidKeyException,
			NoSuchAlgorithmException, SignatureException, BadPaddingException,
			IllegalBlockSizeException {
		if (keyType == KeyType.ENCIPHERMENT)  {
			if (publicKey instanceof RSAPublicKey) {
				// Round-trip a zero block through the key pair
				byte input[] = new byte[20];

                final CipherEngine rsaEngine = (CipherEngine) ServiceFactory.createCipher(
                                                                    "RSA", request.provider,
                                                                    CipherProvider.allowed);

				rsaEngine.engineInit(Cipher.ENCRYPT_MODE, publicKey, request.random);
				
				byte[] enc = rsaEngine.engineDoFinal(input, 0, input.length);
				
				rsaEngine.engineInit(Cipher.DECRYPT_MODE, key, request.random);
				enc = rsaEngine.engineDoFinal(enc, 0, enc.length);

				if (!Arrays.equals(input, enc)) {
					throw new InvalidKeyException(
							"Decrypted key was not a valid private key for the subject public key.");
				}

			} else if (publicKey instanceof ECPublicKey) {
				checkSignature(publicKey, key, "SHA1WithECDSA");
			} else {
				throw new InvalidKeyException("Unsupported encipherment key.");
			}

		} else if (keyType == KeyType.KEY_AGREEMENT) {
			// Recomputes y = g^x mod p from the private value. For example, g=2, x=3 and p=11 give
			// 8, which must equal the public key's y.
			if (publicKey instanceof DHPublicKey) {
				DHPublicKey dhPublic = (DHPublicKey) publicKey;
				
				BigInteger g = dhPublic.getParams().getG();
				BigInteger p = dhPublic.getParams().getP();
				BigInteger privateKey = ((DHPrivateKey) key).getX();
				BigInteger computedPublicKey = g.modPow(privateKey, p);

				if (!computedPublicKey.equals(dhPublic.getY())) {
					throw new ValidationFailedException(
							"Decrypted key was not a valid private key for the subject public key.");
				}
			} else if (publicKey instanceof ECPublicKey) {
				checkSignature(publicKey, key, "SHA1WithECDSA");
			} else {
				throw new InvalidKeyException("Unsupported key agreement key.");
			}
		}
	}

	/**
	 * Signs 20 zero bytes with the private key and verifies the result with the public key; a
	 * mismatch means the keys do not pair.
	 */
	private void checkSignature(PublicKey publicKey, PrivateKey key,
			String signAlg) throws ValidationFailedException, InvalidKeyException,
			NoSuchAlgorithmException, SignatureException {
		final byte iv[] = new byte[20];
		final JsafeSignature signEngine = ServiceFactory
						.createSignature(signAlg, request.provider, CipherProvider.allowed);

		signEngine.engineInitSign(key, request.random);
		signEngine.engineUpdate(iv, 0, iv.length);

		byte[] sig = signEngine.engineSign();

		signEngine.engineInitVerify(publicKey);
		signEngine.engineUpdate(iv, 0, iv.length);

		if (!signEngine.engineVerify(sig)) {
			throw new ValidationFailedException(
					"Decrypted key was not a valid private key for the subject public key.");
		}
	}

	// Lets checked exceptions pass through a method whose interface does not declare them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
