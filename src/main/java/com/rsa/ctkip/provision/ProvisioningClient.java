/*
 * Drives the client side of a provisioning exchange through a ProvisionXml helper. parseResponse
 * stores the ProvisioningData and AuthData elements of a server reply, decodes its Response
 * element and rebuilds a ClientRequest document. provision then Base64-decodes the stored data,
 * adds an XML declaration if needed, and copies PinType, AddPIN, Nickname, device serial and
 * compliance into the helper. It returns a code derived from the two PIN flags. buildRequest
 * assembles an outgoing ClientRequest from the authData, provisioningData and requestId fields.
 */
package com.rsa.ctkip.provision;

import com.rsa.ctkip.exceptions.CTKIPException;
import com.rsa.ctkip.exceptions.InvalidCryptoException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.io.UnsupportedEncodingException;

public final class ProvisioningClient {
	ProvisionXml helper;

	public ProvisioningClient(CryptoProvider crypto)
			throws InvalidCryptoException {
		this.helper = new ProvisionXml(crypto);
	}

	String authData = null;
	String provisioningData = null;
	String requestId = null;
	/**
	 * Set only by parseResponse, so provision has data to work on only after a response has been
	 * parsed.
	 */
	private String provisioningResponse = null;
	private String authResponse = null;

	public final int provision(final ProvisioningRequest request)
			throws CTKIPException {
		byte[] newXml = null;
		byte[] encXml = null;
		// Stays -2 when there is no stored response; codeAux and codeAuto use -1 for a flag that
		// is absent or is neither 0 nor 1.
		int retInt = -2;
		int index;
		int codeAux = -1;
		int codeAuto = -1;
		String pinType;
		String addPin;

		if (this.provisioningResponse != null && this.provisioningResponse.length() != 0) {

			// decode Base64
			newXml = com.rsa.securidlib.android.util.Base64Codec.decode(this.provisioningResponse);
			// Decoded in the platform default charset before any declaration is added, so all
			// later lookups read the unmodified text.
			String xmlStr = new String(newXml);
			// prepend an XML declaration naming the encoding when the document has none
			if (xmlStr.indexOf("encoding") < 0)
			{
				// Any occurrence of the word encoding, even in element content, skips this
				// rewrite.
				byte[] addon;
				try {
					addon = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
							.getBytes("UTF-8");
				} catch (final UnsupportedEncodingException e) {
					addon = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
							.getBytes();
				}

				// When the document starts with a declaration, the first '>' is taken as its end and
				// it is dropped; otherwise nothing is dropped. If a leading declaration has no '>',
				// index stays -1 and the copies below fail.
				index = -1;
				for (int j = 0; j < newXml.length; j++) {
					if (newXml[j] == 0x3e) // '>'
					{
						index = j + 1;
						break;
					}
				}
				// Leading whitespace still counts as a declaration. Example: for the 25-byte input
				// <?xml version="1.0"?><a/>, index is 21, so the declaration is dropped and the
				// 38-byte addon gives a 42-byte result.
				if (!xmlStr.trim().startsWith("<?xml")) {
					index = 0;
				}
				encXml = new byte[addon.length + newXml.length - index];
				System.arraycopy(addon, 0, encXml, 0, addon.length);
				System.arraycopy(newXml, index, encXml, addon.length,
						newXml.length - index);
				newXml = encXml;
			}

			// A parse failure in the request object is swallowed, and the values below are still
			// read from the raw text.
			if (request != null) {
				try {
					request.parse2(newXml);
				} catch (final Exception err) {

				}
			}

			// A first character of '1' gives codeAux 1 and sets the PIN type to true, and '0'
			// gives 0 and false. Any other value, an empty string, or an exception such as a null
			// from readOptional leaves codeAux at -1.
			try {
				pinType = this.helper
						.readOptional(xmlStr, "PinType", 1);
				if (pinType.length() != 0) {
					if (pinType.charAt(0) == '1') {
						codeAux = 1;
						try {
							this.helper.setPinType(true);
						} catch (final Exception err) {
						}
					}

					if (pinType.charAt(0) == '0') {
						codeAux = 0;
						try {
							this.helper.setPinType(false);
						} catch (final Exception err) {
						}
					}
				}
			} catch (final Exception err) {
			}

			// Uses the same scheme as PinType to fill codeAuto from AddPIN.
			try {
				addPin = this.helper.readOptional(xmlStr,
						"AddPIN", 1);

				if (addPin.length() != 0) {
					if (addPin.charAt(0) == '1') {
						codeAuto = 1;
						try {
							this.helper.setAddPin(true);
						} catch (final Exception err) {
						}
					}

					if (addPin.charAt(0) == '0') {
						codeAuto = 0;
						try {
							this.helper.setAddPin(false);
						} catch (final Exception err) {
						}
					}
				}
			} catch (final Exception err) {
			}

			try {
				String nick;
				// With a request object, the Nickname attribute is passed on untrimmed; without
				// one, the element text is read, and a null value becomes an empty nickname.
				if (request != null) {
					nick = request
							.getAttributeValue("Nickname");
					this.helper.setNickname(nick);
				} else {
					nick = this.helper.readOptional(xmlStr,
							"Nickname", 1);
					if (nick == null || nick.trim() == "") {
						this.helper.setNickname("");
					} else {
						this.helper.setNickname(nick.trim());
					}
				}
			} catch (final Exception err) {
			}

			// The serial number is trimmed and a null becomes empty; compliance below falls back
			// to "0" instead.
			try {
				String deviceSerial = this.helper.readOptional(xmlStr,
						"DeviceSerialNumber", 1);

				if (deviceSerial != null && deviceSerial.trim() != "") {
					this.helper.setDeviceSerialNumber(deviceSerial.trim());
				} else {
					this.helper.setDeviceSerialNumber("");
				}
			} catch (final Exception err) {
			}

			try {
				String compliance = this.helper.readOptional(xmlStr,
						"DeviceCompliance", 1);

				if (compliance != null && compliance.trim() != "") {
					this.helper.setDeviceCompliance(compliance.trim());
				} else {
					this.helper.setDeviceCompliance("0");
				}
			} catch (final Exception err) {
			}
			// With no PinType, an absent AddPIN gives 32, AddPIN 0 gives 31 and AddPIN 1 gives 33.
			// PinType 0 gives 33, 31 or 33 in the same order, and PinType 1 gives 32 whatever
			// AddPIN is. Example: PinType 0 with AddPIN 0 returns 31.
			if (codeAux == -1) {
				if (codeAuto == -1) {
					retInt = 32;
				} else if (codeAuto == 0) {
					retInt = 31;
				} else if (codeAuto == 1) {
					retInt = 33;
				} else {
					retInt = -2;
				}
			} else if (codeAux == 0) {
				if (codeAuto == -1) {
					retInt = 33;
				} else if (codeAuto == 0) {
					retInt = 31;
				} else if (codeAuto == 1) {
					retInt = 33;
				} else {
					retInt = -2;
				}
			} else if (codeAux == 1) {
				if (codeAuto == -1) {
					retInt = 32;
				} else if (codeAuto == 0) {
					retInt = 32;
				} else if (codeAuto == 1) {
					retInt = 32;
				} else {
					retInt = -2;
				}
			} else {
				retInt = -2;
			}

		}

		try {
			// Runs even when there is no stored response; a non-zero helper status, or any failure
			// while storing the result, surfaces as a new CTKIPException.
			if (this.helper.status != 0) {
				throw new CTKIPException();
			}

			this.helper.result = retInt;
		} catch (final Exception err) {
			throw new CTKIPException();
		}
		return retInt;
	}

	/**
	 * AuthData is added as a String, ProvisioningData as default-charset bytes, and Request as the
	 * helper's encoding of requestId, all inside a namespaced ClientRequest root.
	 */
	public final String buildRequest() {
		String request;
		if (this.authData != null) {
			request = "<ClientRequest xmlns=\"http://ctkipservice.rsasecurity.com\">"
					+ ProvisionXml.element("AuthData", "",
							this.authData);
		} else {
			request = "<ClientRequest xmlns=\"http://ctkipservice.rsasecurity.com\">"
					+ ProvisionXml.element("AuthData", "", "");
		}

		if (this.provisioningData != null) {
			request += ProvisionXml.element("ProvisioningData", "",
					this.provisioningData.getBytes());
		} else {
			request += ProvisionXml.element("ProvisioningData", "", "");
		}

		final String reqEnc = this.helper.encode(this.requestId);
		request += ProvisionXml.element("Request", "",
				reqEnc.getBytes());
		request += "</ClientRequest>";

		return request;
	}

	/**
	 * Both stored elements are replaced before Response is checked, so they change even when this
	 * method throws or returns null. A missing Response throws CTKIPException, and a null decode
	 * returns null.
	 */
	public final String parseResponse(final String response)
			throws CTKIPException, EncryptFailException,
			InvalidParameterException {
		this.provisioningResponse = this.helper.getElement(
				"ProvisioningData", response);
		this.authResponse = this.helper.getElement("AuthData",
				response);

		final byte[] reqRaw = this.helper.readBytes("Response",
				response);
		if (reqRaw == null) {
			throw new CTKIPException();
		}

		final String reqEnc = new String(reqRaw);
		final String decData = this.helper.decodeResponse(reqEnc);

		if (decData == null) {
			return null;
		}

		String request = "<ClientRequest xmlns=\"http://ctkipservice.rsasecurity.com\">";

		if (this.authResponse != null) {
			request += ProvisionXml.element("AuthData", "",
					this.authResponse);
		} else {
			request += ProvisionXml.element("AuthData", "", "");
		}

		if (this.provisioningResponse != null) {
			request += ProvisionXml.element("ProvisioningData", "",
					this.provisioningResponse);
		} else {
			request += ProvisionXml.element("ProvisioningData", "", "");
		}

		request += ProvisionXml.element("Request", "",
				decData.getBytes());
		request += "</ClientRequest>";

		return request;
	}
}
