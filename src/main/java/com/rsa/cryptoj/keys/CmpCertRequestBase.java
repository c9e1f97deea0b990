/*
 * Validates one or two CRMF certificate requests for a CMP request message, encodes them as the
 * message body and checks the server's reply entry by entry. readRequestBody runs during
 * initialize and stores the requests in firstRequest and secondRequest. buildBody and
 * verifyResponseBody later read those two fields, so a response can only be checked on an instance
 * that has been initialized. Subclasses supply whether the first request needs a public key and
 * which tag the body carries.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.CertRequest;
import com.rsa.jsafe.cert.cmp.CMPInvalidRequestException;
import com.rsa.jsafe.cert.cmp.CMPInvalidResponseException;
import com.rsa.jsafe.cert.cmp.CMPRequestMessage;
import com.rsa.jsafe.cert.cmp.CMPResponseMessage;
import com.rsa.jsafe.cert.cmp.CertRequestMessage;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base class for CMP certificate-request messages.
 *
 */

abstract class CmpCertRequestBase extends CmpMessageBase {

	/**
	 * Null when the message holds a single request; set together with firstRequest by
	 * validateRequests.
	 */
	private CrmfCertRequest secondRequest;
	private CrmfCertRequest firstRequest;


	@Override
	final void readRequestBody(CMPRequestMessage message) {
		// The cast assumes the caller passed a CertRequestMessage; any other request type fails
		// with ClassCastException.
		CertRequestMessage request = (CertRequestMessage)message;
		List certRequestList = request.getRequests();
		// Only lists of length one or two are accepted; an empty list or three requests falls to
		// the exception below.
		if (certRequestList.size() == 1) {
			CertRequest certRequest = (CertRequest)certRequestList.get(0);
			validateRequests(certRequest, null);
		} else if (certRequestList.size() == 2) {
			CertRequest certRequest = (CertRequest)certRequestList.get(0);
			CertRequest certRequest1 = (CertRequest)certRequestList.get(1);
			validateRequests(certRequest, certRequest1);
		} else {
			throw new CMPInvalidRequestException(
					"Expected CertRequest list of length 1 or two.");
		}
	}


	@Override
	final Asn1Value buildBody() {
		// Order matters: index 0 holds the request with ID 0 and index 1 the one with ID 1, which
		// is the order verifyResponseBody expects back.
		List requests = new ArrayList();
		requests.add(Asn1Util.parse("CertReqMsg",
				firstRequest.getEncoded(), 0));
		if (secondRequest != null) {
			requests.add(Asn1Util.parse("CertReqMsg",
					secondRequest.getEncoded(), 0));
		}
		Asn1Value requestsAsnValue = Asn1Util.build("CertReqMessages", requests);
		// The subclass's getBodyTag value becomes the tag of the whole body; the reply's tag is
		// later compared with getMessageType in CmpMessageBase.
		return requestsAsnValue.withTag(Asn1Util.encodeTag(getBodyTag()));
	}


	/**
	 * The fields are assigned before the ID and key checks, so a request rejected by those checks
	 * still replaces the stored requests.
	 */
	final void validateRequests(CertRequest request1, CertRequest request2) {
		// The type string must be exactly "CRMF", case-sensitive; a null second request skips its
		// check.
		if (!request1.getType().equals("CRMF") ||
				(request2 != null && !request2.getType().equals("CRMF"))) {
			throw new CMPInvalidRequestException("Expected CertRequest objects " +
					"of type CRMF.");
		}
		firstRequest = (CrmfCertRequest)request1;
		secondRequest = (CrmfCertRequest)request2;
		// IDs are compared with BigInteger.equals, so the first request must carry exactly 0 and
		// any second request exactly 1.
		if (!firstRequest.getCertReqId().equals(BigInteger.ZERO)) {
			throw new CMPInvalidRequestException("First CertRequest must have a " +
					"request ID of 0.");
		}
		boolean firstContainsKey = firstRequest.getSubjectPublicKey() != null;

		if (requiresPublicKey() && !firstContainsKey) {
			throw new CMPInvalidRequestException("First CertRequest in message " +
					"must contain public key in certificate template.");
		}
		if (secondRequest != null) {
			if (!secondRequest.getCertReqId().equals(BigInteger.ONE)) {
				throw new CMPInvalidRequestException("Second CertRequest must " +
						"have a requestID of 1.");
			}
			boolean secondContainsKey =
					secondRequest.getSubjectPublicKey() != null;
			// Parsed as (!secondContainsKey) ^ firstContainsKey, which is true when both or
			// neither request has a key: first with key and second without gives true ^ true =
			// false and passes, while both with keys gives false ^ true = true and throws.
			if (!secondContainsKey ^ firstContainsKey) {
				throw new CMPInvalidRequestException("Request msg can only " +
						"contain one request with key specified and one " +
						"request with no key specified.");
			}
		}
	}


	@Override
	final void verifyResponseBody(CMPResponseMessage response) {
		CertResponseMessageImpl body = (CertResponseMessageImpl)response;
		List certResponses = body.getCertResponseList();
		int numCertResponses = certResponses.size();
		// The reply must hold exactly as many responses as there were requests.
		if ((secondRequest == null && numCertResponses != 1)
				|| (secondRequest != null && numCertResponses != 2)) {
			throw new CMPInvalidResponseException("Incorrect number of " +
					"certResponses in CMP response msg.");
		}
		CertResponseEntry entry1 =
				(CertResponseEntry)body.getCertResponseList().get(0);
		// Responses are matched to requests by position, so the entry at index 0 must answer
		// request ID 0.
		if (!entry1.getRequestID().equals(BigInteger.ZERO)) {
			throw new CMPInvalidResponseException("Invalid cert request ID " +
					"in response.");
		}
		// A rejected first entry ends all checks, including those of any second entry.
		if (!entry1.isAccepted()) {
			return;
		}
		// The certificate must arrive encrypted exactly when the request asked for a subsequent
		// encrypted certificate, and in plaintext otherwise.
		if (entry1.isCertificateEncrypted() && !firstRequest.isEncryptedCertSubsequent()){
			throw new CMPInvalidResponseException("Response contained encrypted " +
					"certificate, expected plaintext certificate");
		} else if (!entry1.isCertificateEncrypted() &&
				firstRequest.isEncryptedCertSubsequent()) {
			throw new CMPInvalidResponseException("Expected encrypted " +
					"certificate in response, certificate was in plaintext.");
		}
		// A returned private key is only accepted for a request whose template carried no public
		// key.
		if (entry1.hasPrivateKey()) {
			if (firstRequest.getSubjectPublicKey() != null) {
				throw new CMPInvalidResponseException("Response unexpectedly " +
						"contained a private key.");
			}
		}
		// With two responses the count check above guarantees secondRequest is not null from here
		// on.
		if (numCertResponses == 1) {
			return;
		}
		CertResponseEntry entry2 =
				(CertResponseEntry)body.getCertResponseList().get(1);
		if (!entry2.getRequestID().equals(BigInteger.ONE)) {
			throw new CMPInvalidResponseException("Invalid cert request ID " +
					"in response.");
		}
		if (!entry2.isAccepted()) {
			return;
		}
		// Same encryption rule as for the first entry, applied to the second request.
		if (entry2.isCertificateEncrypted() && !secondRequest.isEncryptedCertSubsequent()){
			throw new CMPInvalidResponseException("Response contained encrypted " +
					"certificate, expected plaintext certificate");
		} else if (!entry2.isCertificateEncrypted() &&
				secondRequest.isEncryptedCertSubsequent()) {
			throw new CMPInvalidResponseException("Expected encrypted " +
					"certificate in response, certificate was in plaintext.");
		}
		if (entry2.hasPrivateKey()) {
			if (secondRequest.getSubjectPublicKey() != null) {
				throw new CMPInvalidResponseException("Response unexpectedly " +
						"contained a private key.");
			}
		}
	}

	/**
	 * @return whether the first request must carry a public key.
	 */
	abstract boolean requiresPublicKey();

	/**
	 * @return tag number applied to the encoded message body.
	 */
	abstract int getBodyTag();
}
