/*
 * Represents one CRMF certificate request message. It is built either by decoding DER bytes or by
 * encoding a caller's CRMFParameterSpec, and both paths fill the same request id, template,
 * controls, proof-of-possession and registration-info fields and leave the DER form in encoded.
 * While the proof of possession is parsed or built, a matching PopValidator is chosen and loaded
 * with the signature, MAC or encrypted-key material. The validateRequest methods later hand off to
 * that validator. equals compares the encoded bytes, and hashCode is derived from them.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.CertRequest;
import com.rsa.jsafe.cert.CertRequestException;
import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.InsufficientValidationInfoException;
import com.rsa.jsafe.cert.ValidateParameters;
import com.rsa.jsafe.cert.crmf.CRMFParameterSpec;
import com.rsa.jsafe.cert.crmf.CRMFProofGenerationParams;
import com.rsa.jsafe.cert.crmf.CertTemplateSpec;
import com.rsa.jsafe.cert.crmf.ControlsSpec;
import com.rsa.jsafe.cert.crmf.POPEncryptedKey;
import com.rsa.jsafe.cert.crmf.POPEncryptedKeyLegacy;
import com.rsa.jsafe.cert.crmf.POPPrivateKeySpec;
import com.rsa.jsafe.cert.crmf.POPPrivateKeySpec.KeyType;
import com.rsa.jsafe.cert.crmf.POPRAVerifiedSpec;
import com.rsa.jsafe.cert.crmf.POPSigningKeySpec;
import com.rsa.jsafe.cert.crmf.POPSubsequentMessage;
import com.rsa.jsafe.cert.crmf.POPSubsequentMessage.MessageType;
import com.rsa.jsafe.cert.crmf.ProofOfPossessionSpec;
import com.rsa.jsafe.cert.crmf.RegInfoSpec;
import com.rsa.jsafe.provider.SensitiveData;

import support.text.format.util.MessageUtils;

import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.security.auth.x500.X500Principal;

public class CrmfCertRequest implements CertRequest {
	private static final String SIGN_ERROR_MESSAGE = "Error signing request.";

	/**
	 * Context tags for the ProofOfPossession CHOICE: [2] marks an encipherment-key proof and [3] a
	 * key-agreement proof, wrapped around the POPOPrivKey.
	 */
	private static final int KEY_AGREEMENT_TAG = Asn1Util.contextTag(3);
	private static final int ENCIPHERMENT_TAG = Asn1Util.contextTag(2);
	/**
	 * Used as the length of a generated PBM salt, so a missing salt becomes 20 random bytes.
	 */
	private static final int KEY_LENGTH = 20;

	private BigInteger certReqId;
	private CertTemplateSpec certTemplate;
	private RegInfoSpec regInfo;
	private ProofOfPossessionSpec pop;
	private ControlsSpec controls;

	private PopValidator validator;
	/**
	 * Bytes read by Asn1Util.readBody after the outer header is skipped; they serve as the signed
	 * data when a decoded signing-key proof carries no POPOSigningKeyInput.
	 */
	private byte[] certReqBody; 
	private byte[] encoded;
	/**
	 * Package-visible so the validators can create their engines through the same provider.
	 */
	final SecurityContext provider;
	/**
	 * Raw SubjectPublicKeyInfo encoding from a decoded template, kept so SigningKeyPopValidator
	 * can compare it byte for byte with the key inside the MAC input.
	 */
	byte[] templatePublicKey;
	/**
	 * Taken from the generation params; it stays null for decoded requests or when no params were
	 * given, and the validators also pass it to their engines.
	 */
	SecureRandom random;

	/**
	 * Decoding constructor: the whole remaining input is copied into encoded before any parsing,
	 * so getEncoded returns exactly what was supplied.
	 */
	public CrmfCertRequest(final SecurityContext provider, final ByteBuffer encoded)
			throws CertRequestException {
		this.provider = provider;
		this.encoded = new byte[encoded.remaining()];
		// After copying, the buffer is rewound so the outer header can be skipped from the start
		// to reach the body kept in certReqBody.
		encoded.get(this.encoded);
		((Buffer) encoded).rewind();
		
		try {
			Asn1Util.skipHeader(encoded);
			
			final ByteBuffer bodyBuffer = Asn1Util.readBody(encoded);
			certReqBody = new byte[bodyBuffer.remaining()];
			bodyBuffer.get(certReqBody);

			// Parses from the copied bytes in encoded, not from the buffer, so the buffer position
			// left by readBody does not matter.
			decodeRequest();
		} catch (final Asn1Exception e) {
			// Only ASN.1 decoding errors are wrapped here; CertRequestExceptions raised by the
			// parsers pass through unchanged.
			throw new CertRequestException("Could not decode request.", e);
		}
	}

	/**
	 * Encoding constructor. The serial number is applied first so the encoded template includes
	 * it, and random is loaded before encoding because salt generation and signing inside
	 * encodeRequest use it.
	 */
	public CrmfCertRequest(final SecurityContext provider,
			final CRMFParameterSpec spec,
			final CRMFProofGenerationParams params) throws CertRequestException {
		this.provider = provider;
		this.certReqId = spec.getCertReqId();
		this.certTemplate = spec.getCertTemplate();
		this.regInfo = spec.getRegInfo();
		this.controls = spec.getControls();
		this.pop = spec.getPOP();

		applySubjectSerialNumber();
		loadRandom(params);
		encodeRequest(params);
	}

	/**
	 * Decodes the caller's DER EnvelopedData and re-tags it as the [4] encryptedKey alternative of
	 * POPOPrivKey, then applies the [2] or [3] proof tag passed in.
	 */
	private Asn1Value buildEnvelopedPop(int implicitTag) {
		validator = new EnvelopedDataPopValidator();
		int explicitTag = Asn1Util.contextTag(4);
		
        final Asn1Value value = Asn1Util.decodeNamed("EnvelopedData",
                ((POPEncryptedKey) pop).getEncodedEnvelopedKey(), 0);
		return Asn1Util.buildNamed("ProofOfPossession",
				Asn1Util.buildNamed("POPOPrivKey", value.getFieldTag(explicitTag))
						.withTag(implicitTag));
	}

	/**
	 * Picks the proof encoding from the spec's runtime type and sets validator on every path that
	 * returns. A null pop and an RA-verified pop need no public key; every other kind requires the
	 * template to carry one.
	 */
	private Asn1Value createPop(final Asn1Value request,
			final CRMFProofGenerationParams params) throws CertRequestException {
		if (pop == null) {
			validator = new MissingPopValidator();
			return null;
		}

		if (pop instanceof POPRAVerifiedSpec) {
			validator = new RaVerifiedPopValidator();
			// The raVerified alternative is a NULL under context tag [0].
			return new Asn1Null().getFieldTag(Asn1Util.contextTag(0));
		}

		if (certTemplate.getPublicKey() == null) {
			throw new CertRequestException(
					"Cannot create a Proof of Possession for an unspecified public key.");
		}

		if (pop instanceof POPSigningKeySpec) {
			return buildSigningKeyPop(request, params);
		}

		if (pop instanceof POPPrivateKeySpec) {
			// For example, a POPEncryptedKey whose key type is ENCIPHERMENT is wrapped in [2]
			// around [4] EnvelopedData; any other key type takes the [3] key-agreement tag.
			final int implicitTagNum = KeyType.ENCIPHERMENT == ((POPPrivateKeySpec)pop)
					.getKeyType() ? ENCIPHERMENT_TAG : KEY_AGREEMENT_TAG;

			if (pop instanceof POPEncryptedKey) {
				return buildEnvelopedPop(implicitTagNum);
			}

			if (pop instanceof POPEncryptedKeyLegacy) {
				return buildLegacyPop(implicitTagNum);
			}

			if (pop instanceof POPSubsequentMessage) {
				return buildSubsequentPop(implicitTagNum);
			}
		}

		// Reached for a POPPrivateKeySpec that is none of the three subclasses tested above, or
		// for any other spec type.
		throw new CertRequestException("Invalid Proof of Possession Spec.");
	}

	private void loadRandom(CRMFProofGenerationParams params) {
		if (params != null) {
			random = params.getRandom();
		}
	}

	/**
	 * The three checked signing failures are wrapped with the same message so callers see only
	 * CertRequestException.
	 */
	private byte[] sign(final String sigAlgorithm,
			final PrivateKey privateKey, final byte[] input)
			throws CertRequestException {
		try {
			final Signature engine = ServiceFactory.createSignature(sigAlgorithm, provider,
					CipherProvider.allowed);
			engine.initSign(privateKey, random);
			engine.update(input);
			return engine.sign();
		} catch (final NoSuchAlgorithmException e) {
			throw new CertRequestException(SIGN_ERROR_MESSAGE, e);
		} catch (final SignatureException e) {
			throw new CertRequestException(SIGN_ERROR_MESSAGE, e);
		} catch (final InvalidKeyException e) {
			throw new CertRequestException(SIGN_ERROR_MESSAGE, e);
		}
	}

	/**
	 * Password-based MAC: a secret key is derived from the shared secret by the algorithm's
	 * secret-key factory and used with the salt and iteration count to MAC content. The finally
	 * block clears the key and the MAC state whether or not the MAC succeeded.
	 */
	private byte[] computeMac(final String algorithm,
			final char[] sharedSecret, final byte[] content, final byte[] salt,
			int macIterationCount) throws CertRequestException {
		MacEngine mac = null;
		SecretKey key = null;

		try {
			final PBEParameterSpec parameterSpec = new PBEParameterSpec(salt,
					macIterationCount);

			mac = ServiceFactory.createMac(algorithm, provider,
					CipherProvider.allowed);

			final PBEKeySpec keySpec = new PBEKeySpec(sharedSecret);

			key = ServiceFactory.createSecretKeyFactory(algorithm, provider,
			        CipherProvider.allowed, null).engineGenerateSecret(keySpec);

			mac.engineInit(key, parameterSpec);
			mac.engineUpdate(content, 0, content.length);

			return mac.engineDoFinal();
		} catch (final NoSuchAlgorithmException e) {
			throw new CertRequestException("Invalid Mac Algorithm", e);
		} catch (final Exception e) {
			throw new CertRequestException("Error performing Mac: ", e);
		} finally {
			SensitiveData.clear(key);

			if (mac != null) {
				mac.clearSensitive();
			}
		}
	}

	/**
	 * Builds the thisMessage [0] alternative: the EncryptedValue DER goes into a bit string with
	 * zero unused bits. parseLegacyPop is then run on that same structure, so the validator and
	 * pop are filled the same way as for a decoded request.
	 */
	private Asn1Value buildLegacyPop(final int implicitTag) {
		validator = new EncryptedKeyPopValidator(this,
				((POPPrivateKeySpec) pop).getKeyType());

		final Asn1Value encryptedValue = CrmfCodec
				.encodeEncryptedValue(((POPEncryptedKeyLegacy) pop).getEncryptedKey());

		parseLegacyPop(encryptedValue,
				((POPEncryptedKeyLegacy) pop).getKeyType());

		return Asn1Util.buildNamed(
					"ProofOfPossession",
					Asn1Util.buildNamed(
							"POPOPrivKey",
							new Asn1BitString(DerBitString.FALSE, 0, Asn1Util.encodeValue(encryptedValue))
									.getFieldTag(Asn1Util.contextTag(0)))
							.withTag(implicitTag)
		);
	}

	/**
	 * Chooses what gets signed. With a template subject, the signature covers the encoded
	 * CertRequest and no POPOSigningKeyInput is sent. Without a subject but with a sender, it
	 * covers a [0] RequestorName input. Otherwise a PBM MAC computed from the caller's shared
	 * secret stands in for the sender.
	 */
	private Asn1Value buildSigningKeyPop(final Asn1Value request,
			final CRMFProofGenerationParams params) throws CertRequestException {
		if (params == null) {
			throw new CertRequestException(
					"The corresponding PrivateKey for the requested key is required to create the Proof of Possession.");
		}

		// The local validator is stored in the field only after signing succeeds, so a failure
		// leaves the field unchanged.
		final SigningKeyPopValidator validator = new SigningKeyPopValidator(this);
		final POPSigningKeySpec sigPop = (POPSigningKeySpec) pop;
		final byte[] input;
		Asn1Value signingInput = null;

		if (certTemplate.getSubject() != null) {
			input = Asn1Util.encodeValue(request);
		} else if (sigPop.getSender() != null) {
			final GeneralName sender = sigPop.getSender();

			signingInput = Asn1Util.buildNamed(
							"POPOSigningKeyInput",
							new Object[] {
									Asn1Util.buildNamed("RequestorName",
											new Object[] { Asn1Util.decodeNamed("GeneralName", sender.getEncoded(), 0) })
											.getFieldTag(Asn1Util.contextTag(0)),
									Asn1Util.decodeNamed("SubjectPublicKeyInfo",
											certTemplate.getPublicKey()
													.getEncoded(), 0) })
					.getFieldTag(Asn1Util.contextTag(0));

			input = Asn1Util.encodeValue(signingInput);
		} else {
			final char[] sharedSecret = params.getSharedSecret();

			if (sharedSecret == null) {
				throw new CertRequestException(
						"Requests with unspecified Subject require shared secret for Proof of Possession");
			}

			// Only PBMHmacSHA1 is accepted, in any letter case.
			if (!sigPop.getMacAlg().equalsIgnoreCase("PBMHmacSHA1")) {
				throw new CertRequestException(
						"Unsupported MAC algorithm selected in CRMFPopSigningKeySpec");
			}

			byte[] salt = sigPop.getMacSalt();

			// When no salt is given, a fresh one is generated, and pop is replaced so
			// getParameters reports the salt that was actually used.
			if (salt == null) {
				salt = generateSalt();
				pop = new POPSigningKeySpec(sigPop.getSigningAlgorithm(),
						"PBMHmacSHA1", salt,
						sigPop.getMacIterationCount());
			}

			// The MAC covers the DER encoding of the template public key, the same bytes stored
			// below as macInput.
			final byte[] macValue = computeMac(sigPop.getMacAlg(),
					sharedSecret, certTemplate.getPublicKey().getEncoded(),
					salt, sigPop.getMacIterationCount());

			validator.usesMac = true;
			validator.macAlg = sigPop.getMacAlg();
			validator.macValue = macValue;
			validator.macSalt = salt;
			validator.macIterations = sigPop.getMacIterationCount();

			final Asn1Value keyInfo = Asn1Util.decodeNamed("SubjectPublicKeyInfo", certTemplate
					.getPublicKey().getEncoded(), 0);

			// The PKMACValue pairs a PBMAC algorithm id, whose PBMParameter lists the salt, OWF
			// id, iteration count and MAC id, with the MAC value, followed by the public key info.
			signingInput = Asn1Util.buildNamed(
								"POPOSigningKeyInput",
								new Object[] {
										Asn1Util.buildNamed(
												"PKMACValue",
												new Object[] {
														new Object[] {
																ObjectIdentifier.PBMAC
																		.toAsn1(),

																Asn1Util.buildNamed(
																		"PBMParameter",
																		new Object[] {
																				salt,
																				new Object[] {
																						ObjectIdentifier.OWF
																								.toAsn1(),
																						new Asn1Null() },
																				sigPop.getMacIterationCount(),
																				new Object[] {
																						ObjectIdentifier.MAC
																								.toAsn1(),
																						new Asn1Null() } }) },
														macValue }),
										keyInfo }
								).getFieldTag(Asn1Util.contextTag(0));

			input = Asn1Util.encodeValue(signingInput);

			validator.macInput = certTemplate.getPublicKey().getEncoded();
		}

		final byte[] signature = sign(sigPop.getSigningAlgorithm(),
				params.getPrivateKey(), input);

		validator.signatureAlg = sigPop.getSigningAlgorithm();
		validator.signedData = input;
		validator.signature = signature;
		this.validator = validator;

		// In the subject case signingInput is still null, so the wrapped structure carries only
		// the algorithm and signature.
		return wrapSignature(signingInput, sigPop.getSigningAlgorithm(),
				signature);
	}

	/**
	 * Builds the [1] signature alternative: the optional input, an algorithm identifier with NULL
	 * parameters, and the signature bytes.
	 */
	private Asn1Value wrapSignature(final Asn1Value signingInput,
			final String sigAlgorithm, final byte[] signature) {
		return Asn1Util.buildNamed(
					"POPOSigningKey",
					new Object[] { signingInput,
							new Object[] { AlgorithmMapper.signatureOid(sigAlgorithm).toAsn1(), new Asn1Null() },
							signature }).getFieldTag(Asn1Util.contextTag(1));
	}

	private void parsePop(final Asn1Value popValue) throws CertRequestException {
		if (popValue == null) {
			validator = new MissingPopValidator();
			return;
		}
		// The CHOICE index maps 0 to raVerified, 1 to signature, 2 to keyEncipherment and 3 to
		// keyAgreement; any other index is rejected.
		int choiceIndexValue = Asn1Util.choiceIndex(popValue.getTagValue()
				.getTag());
		switch (choiceIndexValue) {
		case 0:
			validator = new RaVerifiedPopValidator();
			pop = new POPRAVerifiedSpec();
			break;
		case 1:
			parseSigningKeyPop(popValue);
			break;
		case 2:
			parsePopPrivateKey(popValue, KeyType.ENCIPHERMENT);
			break;
		case 3:
			parsePopPrivateKey(popValue, KeyType.KEY_AGREEMENT);
			break;
		default:
			throw new CertRequestException("Invalid POP.");
		}
	}

	/**
	 * Reads the POPOPrivKey alternative from the implicit tag: 0 thisMessage, 1 subsequentMessage,
	 * 4 encryptedKey. Indexes 2 and 3 are refused for either key type.
	 */
	private void parsePopPrivateKey(final Asn1Value popValue,
			final KeyType keyType) throws CertRequestException {
		int choiceIndexValue = Asn1Util.choiceIndex(popValue.getTagValue()
				.getImplicitTag());
		if (choiceIndexValue == 2 || choiceIndexValue == 3) {
			throw new CertRequestException(
					"Unsupported Pop type for key agreement keys.");
		}

		POPPrivateKeySpec popSpec;
		if (choiceIndexValue == 4) {
			// Strips the [4] tag and re-tags the value with 16, the universal SEQUENCE tag, so the
			// stored bytes encode a plain EnvelopedData.
			final Asn1Value envelopedData = popValue.withTag(-1).getFieldTag(16);
			validator = new EnvelopedDataPopValidator();
			popSpec = new POPEncryptedKey(keyType, Asn1Util.encodeValue(envelopedData));
		} else if (choiceIndexValue == 1) {
			// Identifier 0 means encrCert and 1 means challengeResp; any other value is rejected.
			final int messageId = ((Asn1Integer) popValue).intValue();
			final MessageType messageType;
			if (messageId == 0) {
				messageType = MessageType.ENCRYPTED_CERT;
			} else if (messageId == 1) {
				messageType = MessageType.CHALLENGE_RESPONSE;
			} else {
				throw new CertRequestException(
						"Invalid POPOPrivKey SubsequentMessage identifier.");
			}
			validator = new SubsequentMessagePopValidator();
			popSpec = new POPSubsequentMessage(keyType, messageType);
		} else {
			// thisMessage carries a legacy EncryptedValue in a bit string
			if (choiceIndexValue == 0) {
				parseLegacyPop(Asn1Util.decodeNamed("EncryptedValue",
						((Asn1BitString) popValue).getBytes(), 0), keyType);
			}
			// Returns without assigning pop here because parseLegacyPop sets both pop and
			// validator itself.
			return;
		}
		pop = popSpec;
	}

	/**
	 * Reads EncryptedValue elements by position: 1 intendedAlg, 2 encSymmKey, 3 keyAlg, 5
	 * encValue. An algorithm whose OID is not in AlgorithmTable leaves symAlg null, and the
	 * validator then reports it as unsupported.
	 */
	private void parseLegacyPop(final Asn1Value encryptedValue,
			final KeyType keyType) {
		final EncryptedKeyPopValidator encryptedKeyValidator = new EncryptedKeyPopValidator(
				this, keyType);
		Asn1Value intendedAlg = encryptedValue.elementAt(1);
		if (intendedAlg != null) {
			final AlgorithmIdentifier algId = new AlgorithmIdentifier(
					intendedAlg);
			final ObjectIdentifier2 oid = algId.getOid();
			final byte[] params = algId.getParameters();

			final AlgorithmInfo nameEntry = AlgorithmTable.findByOid(oid);

			if (nameEntry != null) {
				encryptedKeyValidator.symAlg = nameEntry.getTransformParts();
			}

			encryptedKeyValidator.algParams = AlgorithmNameMap.parameterSpec(
					oid, params);
		}

		final Asn1Value encKey = encryptedValue.elementAt(2);
		if (encKey != null) {
			Asn1BitString key = (Asn1BitString) encKey;
			encryptedKeyValidator.encryptedKey = key.getBytes();
		}

		Asn1Value asymmetricAlg = encryptedValue.elementAt(3);
		if (asymmetricAlg != null) {
			final AlgorithmIdentifier algId = new AlgorithmIdentifier(
					asymmetricAlg);

			encryptedKeyValidator.asymAlg = AlgorithmNameMap.keyName(
					algId.getOid(), algId.getParameters());
		}

        // encValue is read without a null check, unlike the optional elements above.
        Asn1BitString encValue = (Asn1BitString) encryptedValue.elementAt(5);
        encryptedKeyValidator.encryptedContent = encValue.getBytes();

		validator = encryptedKeyValidator;

		pop = new POPEncryptedKeyLegacy(keyType, CrmfCodec.decodeEncryptedValue(encryptedValue));
	}

	private void parseSigningKeyPop(final Asn1Value signKeyValue) {
		final SigningKeyPopValidator validator = new SigningKeyPopValidator(
				this);
		POPSigningKeySpec popSpec;
		final AlgorithmIdentifier algId = new AlgorithmIdentifier(
				signKeyValue.elementAt(1));
		final String sigAlg = algId.getName();
		// Falls back to the dotted OID string when the algorithm has no known name.
		validator.signatureAlg = sigAlg != null ? sigAlg : algId.getOid().toString();
		validator.signature = ((Asn1BitString)signKeyValue.elementAt(2)).getBytes();

		final AnyValue signature = (AnyValue) signKeyValue.elementAt(0);

		// With no POPOSigningKeyInput, the signature covers the request body kept from decoding.
		if (signature == null) {
			validator.signedData = certReqBody;
			popSpec = new POPSigningKeySpec(validator.signatureAlg);
			pop = popSpec;
		} else {
			validator.signedData = signature.getEncodedCopy();
			Asn1Value signatureValue = Asn1Util.decodeNamed("POPOSigningKeyInputTagged", validator.signedData, 0); 
			Asn1Value subjectUnchanged = signatureValue.elementAt(0);
			int choiceIndexValue = Asn1Util.choiceIndex(subjectUnchanged.getTagValue()
					.getTag());
			// Choice 0 is the sender name; its encoding is re-read past the [0] header to get the
			// GeneralName bytes.
			if (choiceIndexValue == 0) {
				final ByteBuffer encoded = ByteBuffer.wrap(Asn1Util.encodeValue(subjectUnchanged));
				Asn1Util.skipHeader(encoded);

				byte[] data = new byte[encoded.remaining()];
				encoded.get(data);

				GeneralName name = new GeneralName(data);
				popSpec = new POPSigningKeySpec(validator.signatureAlg, name);
				pop = popSpec;
			} else {
				// The publicKeyMAC alternative: macInput becomes the public key info from the
				// input, which is what the MAC was computed over.
				validator.usesMac = true;
				
				Asn1Value publicKey = signatureValue.elementAt(1);
				validator.macInput = ((AnyValue)publicKey).getEncodedCopy(); 

				final AlgorithmIdentifier macAlgId = new AlgorithmIdentifier(
						subjectUnchanged.elementAt(0));

				validator.macAlg = macAlgId.getName();

				// Only a PBMAC id yields salt (element 0) and iteration count (element 2); any
				// other MAC gets an empty salt and zero iterations.
				if (macAlgId.getOid().equals(ObjectIdentifier.PBMAC)) {
					final Asn1Value macParams = Asn1Util.decodeNamed(
							"PBMParameter", macAlgId.getParameters(), 0);

					Asn1OctetString salt = (Asn1OctetString)macParams.elementAt(0);
					validator.macSalt = salt.getOctets();
					Asn1Integer iterationCount = (Asn1Integer)macParams.elementAt(2);
					validator.macIterations = iterationCount.intValue();
				} else {
					validator.macSalt = new byte[0];
				}

				Asn1BitString value = (Asn1BitString) subjectUnchanged.elementAt(1);
				validator.macValue = value.getBytes();
				popSpec = new POPSigningKeySpec(validator.signatureAlg,
						validator.macAlg, validator.macSalt,
						validator.macIterations);
				pop = popSpec;
			}
		}
		this.validator = validator;
	}

	/**
	 * CertReqMsg is read by position: certReq holds id, template and controls; element 1 is the
	 * optional proof and element 2 the optional registration info.
	 */
	private void decodeRequest() throws CertRequestException {
		Asn1Value certReq = Asn1Util.decodeNamed("CertReqMsg", encoded, 0);
		Asn1Value request = certReq.elementAt(0);
		certReqId = ((Asn1Integer) request.elementAt(0)).getValue();
		parseCertTemplate(request.elementAt(1));
		parseControls(request.elementAt(2));
		parsePop(certReq.elementAt(1));
		parseRegInfo(certReq.elementAt(2));
	}

	private void parseRegInfo(final Asn1Value regInfoValue)
			throws CertRequestException {
		if (regInfoValue == null) {
			return;
		}

		regInfo = CrmfCodec.decodeRegInfo(regInfoValue, provider);
	}
    
    /**
     * When auto-generation is on and a subject exists, a serial-number attribute is appended
     * unless one is already present; with no subject the template is left alone.
     */
    private void applySubjectSerialNumber() {
        if (certTemplate.isSubjectSerialNumAutoGenEnabled()) {
            
            X500Principal subject = certTemplate.getSubject();
            if (subject == null) {
                return;
            }
            X500Principal modified = subject;
            
            if (!X500NameEncoder.hasAttribute(subject, ObjectIdentifier.SERIAL_NUMBER)) {
                modified = X500NameEncoder.appendSerialNumber(subject); 
            }            
            certTemplate.setSubject(modified);
        }
    }

	/**
	 * Element 6 of CertTemplate is the public key; its raw encoding is kept before the template is
	 * decoded into a spec.
	 */
	private void parseCertTemplate(final Asn1Value certTemplateValue)
			throws CertRequestException {
		final Asn1Value publicKey = certTemplateValue.elementAt(6);
		if (publicKey != null) {
			this.templatePublicKey = ((AnyValue) publicKey).getEncodedCopy();
		}		
		certTemplate = CrmfCodec.decodeCertTemplate(
				certTemplateValue, provider);
	}

	private void parseControls(final Asn1Value controls)
			throws CertRequestException {
		if (controls == null) {
			return;
		}

		this.controls = CrmfCodec.decodeControls(controls, provider);
	}

	/**
	 * Encodes the subsequentMessage [1] alternative as an integer: 0 for ENCRYPTED_CERT, 1 for any
	 * other message type.
	 */
	private Asn1Value buildSubsequentPop(final int implicitTag) {
		int type;

		if (((POPSubsequentMessage) pop).getMessageType() == MessageType.ENCRYPTED_CERT) {
			type = 0;
		} else {
			type = 1;
		}

		validator = new SubsequentMessagePopValidator();

		return Asn1Util.buildNamed(
					"ProofOfPossession",
					Asn1Util.buildNamed(
							"POPOPrivKey",
							new Asn1Integer(IntegerType.INSTANCE, type).getFieldTag(Asn1Util.contextTag(1)))
							.withTag(implicitTag)
		);

	}

	/**
	 * Uses the caller's random when one was supplied, otherwise a secure random from the provider.
	 */
	private byte[] generateSalt() {
		byte[] salt = new byte[KEY_LENGTH];

		if (random == null) {
			RandomSource.secureRandom(provider).nextBytes(salt);
		} else {
			random.nextBytes(salt);
		}
		return salt;
	}

	private void encodeRequest(final CRMFProofGenerationParams params)
			throws CertRequestException {
		// The CertRequest is built before the proof because, when the template has a subject,
		// createPop signs its encoding.
		final Asn1Value request = Asn1Util.buildNamed(
						"CertRequest",
						new Object[] {
								certReqId,
								CrmfCodec.encodeCertTemplate(certTemplate),
								controls == null ? null : CrmfCodec
										.encodeControls(controls),

								});

		final Asn1Value message = Asn1Util.buildNamed(
								"CertReqMsg",
								new Object[] {
										request,
										createPop(request, params),
										regInfo != null ? CrmfCodec
												.encodeRegInfo(regInfo) : null });

		this.encoded = Asn1Util.toBytes(message);
	}

	public BigInteger getCertReqId() {
		return certReqId;
	}

	/**
	 * True only when a signing-key proof was built or parsed, since only those paths install a
	 * SigningKeyPopValidator.
	 */
	public boolean isSigningKeyPop() {
		return validator instanceof SigningKeyPopValidator;
	}

	public boolean isEncryptedCertSubsequent() {
		return pop instanceof POPSubsequentMessage
				&& ((POPSubsequentMessage) pop).getMessageType() == MessageType.ENCRYPTED_CERT;
	}

	@Override
	public boolean equals(final Object other) {
		if (this == other) {
			return true;
		}

		if (!(other instanceof CrmfCertRequest)) {
			return false;
		}
		return Arrays.equals(encoded, ((CrmfCertRequest) other).getEncoded());
	}

	@Override
	public byte[] getEncoded() {
		return ByteUtil.copyBytes(encoded);
	}

	@Override
	public AlgorithmParameterSpec getParameters() {
		// A new spec is built on each call, so a pop replaced during encoding (for example, one
		// given a generated salt) is the one returned.
		return new CRMFParameterSpec(certReqId, certTemplate, pop, regInfo,
				controls);
	}

	@Override
	public X500Principal getSubject() {
		return certTemplate.getSubject();
	}

	@Override
	public PublicKey getSubjectPublicKey() {
		return certTemplate.getPublicKey();
	}

	@Override
	public String getType() {
		return "CRMF";
	}

	@Override
	public int hashCode() {
		int result = 7;
		return HashCodes.addObject(result, encoded);
	}

	@Override
	public String toString() {
		final StringBuffer buffer = MessageUtils.createBuffer("CRMFCertRequest:");
		buffer.append(ByteUtil.LINE_SEPARATOR);
		buffer.append("reqId: ");
		buffer.append(certReqId);
		buffer.append(ByteUtil.LINE_SEPARATOR);
		buffer.append("certTemplate: ");
		buffer.append(certTemplate);
		buffer.append(ByteUtil.LINE_SEPARATOR);
		if (controls != null) {
			buffer.append("controls: ");
			buffer.append(controls);
			buffer.append(ByteUtil.LINE_SEPARATOR);
		}
		if (pop != null) {
			buffer.append("pop: ");
			buffer.append(pop);
			buffer.append(ByteUtil.LINE_SEPARATOR);
		}
		if (regInfo != null) {
			buffer.append("regInfo: ");
			buffer.append(regInfo);
			buffer.append(ByteUtil.LINE_SEPARATOR);
		}
		return buffer.toString();
	}
	
    @Override
    public void validateRequest() throws InsufficientValidationInfoException, InvalidAlgorithmParameterException {
        // Hands off to the validator chosen when the proof of possession was parsed or built.
        validator.validate();
    }
    
    @Override
    public void validateRequest(ValidateParameters params) throws InsufficientValidationInfoException, InvalidAlgorithmParameterException {
        // Null is rejected here, before any validator sees it.
        if(params == null) {
            throw new InvalidAlgorithmParameterException("Input parameters cannot be null");
        }
        validator.validate(params);
    }
}
