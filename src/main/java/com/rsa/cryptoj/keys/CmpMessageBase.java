/*
 * Builds a CMP PKIMessage from a CMPRequestMessage, protects and encodes it, sends it and
 * validates the reply. initialize must come first: it stores the random source, chooses MAC or
 * signature protection, converts header fields to ASN.1, lets the subclass read the body and
 * writes the result to encodedMessage. send passes those bytes to a transport, and parseResponse
 * rebuilds the reply's protected part, checks its protection, transaction ID and nonce, then hands
 * non-error replies to the subclass's verifyResponseBody. Subclasses decide the expected reply
 * type, which protections are allowed and how the body is read, built and checked.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.cmp.CMPException;
import com.rsa.jsafe.cert.cmp.CMPInvalidRequestException;
import com.rsa.jsafe.cert.cmp.CMPInvalidResponseException;
import com.rsa.jsafe.cert.cmp.CMPMessage.Type;
import com.rsa.jsafe.cert.cmp.CMPRequestMessage;
import com.rsa.jsafe.cert.cmp.CMPResponseMessage;
import com.rsa.jsafe.cert.cmp.CMPServerConfig;
import com.rsa.jsafe.cert.cmp.MACProtection;
import com.rsa.jsafe.cert.cmp.MessageProtection;
import com.rsa.jsafe.cert.cmp.SignatureProtection;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Defines contents and implementation requirements of CMP protocol messages.
 *
 */

abstract class CmpMessageBase implements CmpExchange {

	static final String ERROR_SIGNING_REQUEST = "Error signing request.";

	/**
	 * Tag numbers of PKIBody choices; the response values are compared in createResponse with the
	 * tag read from a reply's body.
	 */
	static final int INIT_REQ = 0;
	static final int CERT_REQ = 2;
	static final int KEY_UPDATE_REQ = 7;
	static final int CERT_CONF = 24;

	static final int INIT_RESP = 1;
	static final int CERT_RESP = 3;
	static final int KEY_UPDATE_RESP = 8;
	static final int REVOCATION_RESP = 12;
	static final int PKI_CONF = 19;

	static final int ERROR = 23;
	/**
	 * Length in bytes of a generated sender nonce.
	 */
	private static final int NONCE_LENGTH = 16;
	private static final String PBM_HMAC_ALGORITHM = "PBMHmacSHA1";
	private static final Asn1Value DEFAULT_NAME;
	/**
	 * GeneralName values from the request, or DEFAULT_NAME when the request gave none.
	 */
	private Asn1Value recipient;
	private Asn1Value sender;
	private byte[] senderKeyId;
	private byte[] recipientKeyId;
	private byte[] transactionId;
	private byte[] senderNonce;
	private byte[] recipientNonce;
	private List generalInfo;
	private List extraCertificates;
	private List freeText;
	private ProtectionAlgorithm protection;
	/**
	 * Optional; when null, salts and nonces come from RandomSource.forConfig(config), so config
	 * must be set via setConfig first.
	 */
	SecureRandom random;
	SecurityContext config;
	/**
	 * Output of encodeMessage and the only input send transmits.
	 */
	byte[] encodedMessage;

	static {
		byte[] x509Name = new byte[] {0x30, 0x00};
		// Parsed once as a Name and given tag 4; readRequestHeader uses it for any absent sender
		// or recipient.
		DEFAULT_NAME = Asn1Util.parse("Name", x509Name, 0).withTag(Asn1Util.encodeTag(4));
	}

	private BaseCmpResponse createResponse(Asn1Value header, int type, byte[] bodyBytes) {
		// getMessageType must return the body tag expected in the reply; an error reply is
		// accepted for every message type.
		if (type != getMessageType() && type != ERROR) {
			throw new CMPInvalidResponseException("Response was unexpected message type.");
		}
		if (type == INIT_RESP || type == CERT_RESP || type == KEY_UPDATE_RESP) {
			return new CertResponseMessageImpl(config, header, type, bodyBytes);
		}
		if (type == REVOCATION_RESP) {
			return new RevocationResponseImpl(config, header, bodyBytes);
		}
		if (type == PKI_CONF) {
			return new ConfirmationMessageImpl(config, header, bodyBytes);
		}
		if (type == ERROR) {
			return new ErrorMessageImpl(config, header, bodyBytes);
		}
		throw new CMPInvalidResponseException("Response was unexpected message type.");
	}


	private CMPResponseMessage parseResponse(byte[] response) {
		try {
			// The reply type is the tag number of element 1, the PKIBody.
			Asn1Value message = Asn1Util.parse("PKIMessage", response, 0);
			int responseType = Asn1Util.tagNumber(
					message.elementAt(1).getTagValue().getTag());

			// The raw header and body encodings are cut out of the original bytes so protection is
			// checked over exactly what the server sent rather than a re-encoding.
			ByteBuffer stream = ByteBuffer.wrap(response);
			Asn1Util.skipHeader(stream);
			// PKIHeader and PKIBody.
			ByteBuffer headerElem = Asn1Util.readElement(stream);
			byte[] headerBytes = new byte[headerElem.remaining()];
			headerElem.get(headerBytes);
			ByteBuffer bodyElem = Asn1Util.readElement(stream);
			byte[] bodyBytes = new byte[bodyElem.remaining()];
			bodyElem.get(bodyBytes);
			// Header and body are recombined as a ProtectedPartSimple; these bytes, with the whole
			// parsed message, go to the response object.
			byte[] protectedPart = Asn1Util.encodeBytes(Asn1Util.build(
					"ProtectedPartSimple", new Object[] {
							Asn1Util.decode(AnyTag.INSTANCE, headerBytes, 0),
							Asn1Util.decode(AnyTag.INSTANCE, bodyBytes, 0)
					}));
			BaseCmpResponse responseMessage = createResponse(
					message, responseType, protectedPart);
			// Protection is checked before header fields, using the same protection this request
			// was sent with.
			responseMessage.verifyProtection(protection);
			checkResponseHeader(responseMessage);
			// Error replies skip the subclass body check, which expects certificate responses.
			if (responseMessage.getMessageType() == Type.ERROR_MESSAGE) {
				return responseMessage;
			}
			verifyResponseBody(responseMessage);
			return responseMessage;
		} catch (Asn1Exception e) {
			throw new CMPInvalidResponseException("Invalid response encoding", e);
		}
	}


	private void generateSenderNonce() {
		senderNonce = new byte[NONCE_LENGTH];
		if (random == null) {
			// Sixteen random bytes, drawn from the supplied generator when there is one.
			RandomSource.forConfig(config).nextBytes(senderNonce);
		} else {
			this.random.nextBytes(senderNonce);
		}
	}


	private void setMacProtection(MACProtection macProtection)  {
		// Only the PBMHmacSHA1 name is accepted, compared case-insensitively; each call draws a
		// fresh salt from newSalt.
		if (macProtection.getAlgorithm().equalsIgnoreCase(PBM_HMAC_ALGORITHM)) {
			protection = new PbmacProtection(this, macProtection.getAlgorithm(),
					newSalt(), macProtection.getSharedSecret());
		} else {
			throw new InvalidParameterException("Unsupported Shared Secret " +
					"protection algorithm.");
		}
	}


	private void applyProtection(MessageProtection protectionConfig) {
		// Apply message protection defined by config.
		if (protectionConfig == null) {
			return;
		}
		if (protectionConfig instanceof MACProtection) {
			if (!allowsMac()) {
				throw new InvalidParameterException("MAC protection is not allowable" +
						" for specified message type.");
			}
			setMacProtection((MACProtection)protectionConfig);
		} else if (protectionConfig instanceof SignatureProtection) {
			if (!allowsSignature()) {
				throw new InvalidParameterException("Signature protection is not " +
						"allowable for specified message type.");
			}
			setSignatureProtection((SignatureProtection)protectionConfig);
		} else {
			throw new InvalidParameterException("Invalid protection config.");
		}
	}


	private void setSignatureProtection(SignatureProtection signatureProtection) {
		protection = new MessageSigner(this, signatureProtection.getAlgorithm(),
				signatureProtection.getSigningKey(),
				signatureProtection.getRecipientCert().getPublicKey());
	}


	private void readRequestHeader(CMPRequestMessage message) {
		try {
			// Sender and recipient are re-parsed from their encodings as GeneralName; a malformed
			// encoding surfaces as CMPInvalidRequestException.
			sender = (message.getSender() == null) ? DEFAULT_NAME :
					Asn1Util.parse("GeneralName", message.getSender().getEncoded(), 0);
			recipient = (message.getRecipient() == null) ? DEFAULT_NAME :
					Asn1Util.parse("GeneralName", message.getRecipient().getEncoded(), 0);
			senderKeyId = message.getSenderKeyID();
			recipientKeyId = message.getRecipientKeyID();
			transactionId = message.getTransactionID();
			senderNonce = message.getSenderNonce();
			recipientNonce = message.getRecipientNonce();
			// A caller-supplied nonce is kept; only a missing one is generated, so senderNonce is
			// non-null afterwards.
			if (senderNonce == null) {
				generateSenderNonce();
			}
			freeText = message.getFreeText();
			List messageGeneralInfo = message.getGeneralInfo();
			if (messageGeneralInfo != null) {
				generalInfo = new ArrayList();
				for (Object o : messageGeneralInfo) {
					// Each general-info entry must be a byte array holding an encoded
					// InfoTypeAndValue.
					byte[] info = (byte[]) o;
					generalInfo.add(Asn1Util.parse("InfoTypeAndValue", info, 0));
				}
			}
			List certs = message.getExtraCertificates();
			if (certs != null) {
				extraCertificates = new ArrayList();
				for (Object cert : certs) {
					Certificate c = (Certificate) cert;
					extraCertificates.add(Asn1Util.decode(AnyTag.INSTANCE, c.getEncoded(), 0));
				}
			}
		} catch (CertificateEncodingException e) {
			throw new CMPInvalidRequestException("Invalid message contents.");
		} catch (Asn1Exception e) {
			throw new CMPInvalidRequestException("Invalid message contents.");
		}
	}


	private void checkResponseHeader(CMPResponseMessage response) {
		// The transaction ID is only compared when the request carried one.
		if (transactionId != null && !Arrays.equals(transactionId,
				((BaseCmpResponse)response).transactionId)) {
			throw new CMPInvalidResponseException("Transaction ID in response did " +
					"not match transaction ID in request.");
		}
		// The reply must echo the nonce this request sent, as its recipient nonce.
		if (!Arrays.equals(senderNonce, ((BaseCmpResponse)response).recipientNonce)) {
			throw new CMPInvalidResponseException("Sender nonce in request did not " +
					"match recipient nonce in response.");
		}
	}


	private byte[] newSalt() {
		// Twenty random bytes per call, from the same source choice as the nonce.
		byte[] salt = new byte[20];
		if (random == null) {
			RandomSource.forConfig(config).nextBytes(salt);
		} else {
			this.random.nextBytes(salt);
		}
		return salt;
	}


	private void encodeMessage() {
		// Header fields in PKIHeader order: protocol version 2, names, the current time, the
		// protection algorithm tagged 1 when present, then key IDs, transaction ID, nonces, free
		// text and general info.
		Object[] headerValues = new Object[] {
				// pvno
				2,
				sender,
				recipient,
				new Date(),
				(protection == null) ? null :
				protection.toAlgorithmIdentifier().withTag(Asn1Util.encodeTag(1)),
				senderKeyId,
				recipientKeyId,
				transactionId,
				senderNonce,
				recipientNonce,
				freeText,
				generalInfo
		};

		Asn1Value header = Asn1Util.build("PKIHeader", headerValues);
		Asn1Value body = buildBody();

		Asn1Value protVal = Asn1Util.build("ProtectedPart", new Object[] {header, body});
		byte[] protectedValue = null;
		if (protection != null) {
			// The encoded header and body are what the protection signs or MACs; the result
			// becomes the PKIMessage's protection field.
			byte[] tbp = Asn1Util.encode(protVal);
			protectedValue = protection.protect(tbp);
		}

		Object[] messageValues = new Object[] {
				header,
				body,
				protectedValue,
				extraCertificates
		};
		Asn1Value message = Asn1Util.build("PKIMessage", messageValues);
		encodedMessage = Asn1Util.encode(message);
	}

	@Override
	public final CMPResponseMessage send(CMPServerConfig config) {
		try {
			// Relies on encodedMessage from initialize; a CMPException passes through unchanged
			// and any other exception is wrapped in one.
			return parseResponse(TransportFactory.createTransport(config).process(encodedMessage));
		} catch (CMPException cmpException) {
			throw cmpException;
		} catch (Exception e) {
			throw new CMPException(e);
		}
	}


	void setConfig(SecurityContext secConfig) {
		this.config = secConfig;
	}

	@Override
	public void initialize(CMPRequestMessage request, MessageProtection messageProtection,
						   SecureRandom rand) {
		// Order matters: random must be stored before applyProtection draws a salt, protection
		// must exist before encodeMessage writes its algorithm, and the subclass body must be read
		// before buildBody runs.
		this.random = rand;
		applyProtection(messageProtection);
		readRequestHeader(request);
		readRequestBody(request);
		encodeMessage();
	}

	abstract int getMessageType();

	abstract boolean allowsMac();

	abstract boolean allowsSignature();

	abstract void readRequestBody(CMPRequestMessage request);

	abstract void verifyResponseBody(CMPResponseMessage response);

	abstract Asn1Value buildBody();
}
