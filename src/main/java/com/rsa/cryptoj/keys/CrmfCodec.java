/*
 * Converts certificate-request structures between spec objects (CertTemplateSpec, ControlsSpec,
 * RegInfoSpec, EncryptedValue) and ASN.1 values built or parsed through Asn1Util. Encoding builds
 * each control or registration item as a pair of object identifier and value, then collects the
 * pairs into a sequence. Decoding walks such a sequence and routes each control by identifier to a
 * ControlHandler from a static map, keeping unrecognised items as raw encodings. Registration
 * name/value pairs travel as one escaped UTF-8 string. The handlers call back into this class for
 * EncryptedValue decoding and for the publication-method table.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.CertRequestException;
import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.ObjectID;
import com.rsa.jsafe.cert.crmf.ArchiveEncryptedKey;
import com.rsa.jsafe.cert.crmf.ArchiveEncryptedKeyLegacy;
import com.rsa.jsafe.cert.crmf.ArchiveFromParameters;
import com.rsa.jsafe.cert.crmf.ArchiveGeneratedPrivKey;
import com.rsa.jsafe.cert.crmf.ArchiveOptions;
import com.rsa.jsafe.cert.crmf.CertTemplateSpec;
import com.rsa.jsafe.cert.crmf.ControlsSpec;
import com.rsa.jsafe.cert.crmf.EncryptedValue;
import com.rsa.jsafe.cert.crmf.RegInfoSpec;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

/**
 * All members are static. The handler map is filled once at class load and only read afterwards.
 */
public class CrmfCodec {

	// Dates before this one are encoded with the first time type, later ones with the second.
	private static final Date farFutureDate = new Date(2524608000000L);

	// One "name?value%" pair, where '?' and '%' inside name and value are escaped as %3f and %25.
	private static final Pattern utf8PairPattern = Pattern.compile("([^0-9]([^?%]|%3f|%25)*)\\?(([^?%]|%3f|%25)*)%");

	/**
	 * Indexed by the publication method number read from an encoding, so the order here fixes the
	 * number-to-method mapping. Encoding writes PubMethod.id() instead, so a round trip holds only
	 * where each method's id equals its position here.
	 */
	static final ControlsSpec.PubMethod[] pubMethods = { ControlsSpec.PubMethod.DONT_CARE,
			ControlsSpec.PubMethod.X500, ControlsSpec.PubMethod.WEB, ControlsSpec.PubMethod.LDAP };

	/**
	 * Keyed by object identifier value. decodeControls looks up with the parsed identifier, so
	 * matching depends on its equals and hashCode agreeing with getOidValue().
	 */
	private static final Map controlHandlers = createHandlerMap();

	/**
	 * Builds the two-field identifier/value pair used for every control and registration item.
	 */
	private static Asn1Value encodeAttribute(ObjectIdentifier2 algOid, Asn1Value attrValue) {
		Asn1Value attribute = Asn1Util.newSequence(
				"AttributeTypeAndValue", new Object[] {
					algOid.getOidValue(), attrValue
		});

		return attribute;
	}

	/**
	 * Picks the choice alternative by ArchiveOptions subclass, giving tag 0 to both encrypted-key
	 * kinds, 1 to key generation parameters and 2 to the boolean flag. Any other subclass is
	 * rejected.
	 */
	private static Asn1Value encodeArchiveOptions(ArchiveOptions options)
			throws CertRequestException {
		Asn1Value archiveOptions = null;
		Asn1Value encryptedKey = null;
		if ((options instanceof ArchiveEncryptedKey)) {
			archiveOptions = Asn1Util.decode("EnvelopedData", ((ArchiveEncryptedKey)options).getEncodedEnvelopedKey(), 0).getFieldTag(Asn1Util.contextTag(0));

			encryptedKey = archiveOptions.withTag(Asn1Util.contextTag(0));
		}
		else if ((options instanceof ArchiveEncryptedKeyLegacy)) {
			EncryptedValue value = ((ArchiveEncryptedKeyLegacy)options).getEncryptedValue();

			archiveOptions = encodeEncryptedValue(value);
			encryptedKey = archiveOptions.withTag(Asn1Util.contextTag(0));
		} else {
			int tag;
			if ((options instanceof ArchiveFromParameters)) {
				byte[] keyGenParameters = ((ArchiveFromParameters)options).getKeyGenParameters();
				archiveOptions = new Asn1OctetString(keyGenParameters);
				tag = 1;
			} else {
				if (!(options instanceof ArchiveGeneratedPrivKey)) {
					throw new CertRequestException("Invalid ArchiveOptions object.");
				}
				boolean archivePrivateKey = ((ArchiveGeneratedPrivKey)options).isArchiveEnabled();

				archiveOptions = new BooleanValue(archivePrivateKey);
				tag = 2;
			}
			// The tag number set here is what ArchiveHandler reads back to choose the
			// ArchiveOptions kind.
			encryptedKey = archiveOptions.getFieldTag(Asn1Util.contextTag(tag));
		}

		Asn1Value archive = Asn1Util.newChoice("PKIArchiveOptions", encryptedKey);

		return archive;
	}

	/**
	 * Fills only issuer (3), validity (4), subject (5), public key (6) and extensions (9). Every
	 * other position is null, as is any field the spec leaves unset. Names and keys are re-decoded
	 * from their encoded form first.
	 */
	public static Asn1Value encodeCertTemplate(CertTemplateSpec certTemplate) {
		Asn1Value issuerName = null;
		if (certTemplate.getIssuer() != null) {
			issuerName = Asn1Util.decode("RDNSequence", certTemplate.getIssuer().getEncoded(), 0).withTag(Asn1Util.contextTag(3));
		}

		Asn1Value subjectName = null;
		if (certTemplate.getSubject() != null) {
			subjectName = Asn1Util.decode("RDNSequence", certTemplate.getSubject().getEncoded(), 0).withTag(Asn1Util.contextTag(5));
		}

		Asn1Value publicKeyInfo = null;
		if (certTemplate.getPublicKey() != null) {
			publicKeyInfo = Asn1Util.decode("SubjectPublicKeyInfo", certTemplate.getPublicKey().getEncoded(), 0).getFieldTag(Asn1Util.contextTag(6));
		}

		Asn1Value extensions = null;
		if (certTemplate.getExtensionSpec() != null) {
			extensions = CertExtensionCodec.encodeExtensions(certTemplate.getExtensionSpec()).getFieldTag(Asn1Util.contextTag(9));
		}

		Date validFrom = certTemplate.getNotBefore();
		Date validTo = certTemplate.getNotAfter();

		Asn1Value optionalValidity = null;
		// Validity is written when either bound is set, and a missing bound is left out. For
		// example, only notAfter gives an inner sequence holding just the tag 1 time.
		if ((validFrom != null) || (validTo != null)) {
			optionalValidity = 
			        Asn1Util.newSequence("OptionalValidity", new Object[] { validFrom == null ? null : encodeTime(validFrom).withTag(Asn1Util.contextTag(0)), validTo == null ? null : encodeTime(validTo).withTag(Asn1Util.contextTag(1)) }).getFieldTag(
			                         Asn1Util.contextTag(4));
		}

		// Positional: each array index matches the element number decodeCertTemplate reads.
		Asn1Value certTemplateValue = Asn1Util.newSequence(
				"CertTemplate", new Object[] { 
				null, 
				null, 
				null, 
				issuerName, 
				optionalValidity, 
				subjectName, 
				publicKeyInfo, 
				null, 
				null, 
				extensions });

		return certTemplateValue;
	}

	/**
	 * Writes controls in a fixed order, each only when set in the spec: registration token,
	 * authenticator, publication info, archive options, old certificate ID, protocol encryption
	 * key, then the raw other controls. With nothing set, the result is an empty Controls
	 * sequence.
	 */
	public static Asn1Value encodeControls(ControlsSpec controlsSpec)
			throws CertRequestException {
		List controls = new ArrayList();

		if (controlsSpec.getRegistrationToken() != null) {
			Asn1Value utf8str = Asn1Util.newString(CharacterStringType.UTF8_STRING, controlsSpec.getRegistrationToken());

			Asn1Value attr = encodeAttribute(ObjectIdentifier.REG_TOKEN, utf8str);
			controls.add(attr);
		}

		if (controlsSpec.getAuthenticator() != null) {
			Asn1Value utf8str = Asn1Util.newString(CharacterStringType.UTF8_STRING, controlsSpec.getAuthenticator());

			Asn1Value attr = encodeAttribute(ObjectIdentifier.AUTHENTICATOR, utf8str);
			controls.add(attr);
		}

		if (controlsSpec.isPublicationInformationSpecified()) {
			List pubInfos = controlsSpec.getPublicationInfos();

			// Stays null when publication is flagged but no list is given, leaving the info
			// sequence out.
			Object[] pubInfoSeq = null;
			if (pubInfos != null) {
				pubInfoSeq = new Object[pubInfos.size()];
				for (int i = 0; i < pubInfos.size(); i++) {
					ControlsSpec.SinglePubInfo spi = (ControlsSpec.SinglePubInfo)pubInfos.get(i);

					Asn1Value generalName = null;
					GeneralName location = spi.getPubLocation();
					if (location != null) {
						generalName = Asn1Util.decode("GeneralName", location.getEncoded(), 0);
					}

					pubInfoSeq[i] = new Object[] { 
							spi.getPubMethod().id(), 
							generalName };
				}
			}
			Asn1Value pubInfoValue = Asn1Util.newSequence("PKIPublicationInfo", new Object[] { 
					Integer.valueOf(controlsSpec.getPublicationInformationAction() ? 1 : 0), 
					pubInfoSeq });

			Asn1Value attr = encodeAttribute(ObjectIdentifier.PUBLICATION_INFO, pubInfoValue);
			controls.add(attr);
		}

		ArchiveOptions archiveOptions = controlsSpec.getArchiveOptions();
		if (archiveOptions != null) {
			Asn1Value value = encodeArchiveOptions(archiveOptions);
			Asn1Value attr = encodeAttribute(ObjectIdentifier.ARCHIVE_OPTIONS, value);
			controls.add(attr);
		}

		// Presence is keyed on the serial number alone, so the issuer must also be set whenever
		// the serial number is.
		if (controlsSpec.getOldCertIDSerialNumber() != null) {
			Asn1Value oldCertId = Asn1Util.newSequence(
					"CertId", new Object[] { 
					Asn1Util.decode("GeneralName", controlsSpec.getOldCertIDIssuer().getEncoded(), 0), 
					controlsSpec.getOldCertIDSerialNumber() });

			Asn1Value value = encodeAttribute(ObjectIdentifier.OLD_CERT_ID, oldCertId);
			controls.add(value);
		}

		PublicKey protocolKey = controlsSpec.getProtocolEncryptionKey();
		if (protocolKey != null) {
			Asn1Value protEncKeyValue = Asn1Util.decode("SubjectPublicKeyInfo", protocolKey.getEncoded(), 0);

			Asn1Value attr = encodeAttribute(ObjectIdentifier.PROTOCOL_ENCR_KEY, protEncKeyValue);
			controls.add(attr);
		}

		List otherControls = controlsSpec.getOtherControls();
		if (otherControls != null) {
			// Each other control must be a complete encoded attribute pair; it is re-decoded
			// before being appended.
			for (byte[] control : (List<byte[]>)otherControls) {
				Asn1Value attr = Asn1Util.decode("AttributeTypeAndValue", control, 0);
				controls.add(attr);
			}
		}

		Asn1Value ctrlsValue = Asn1Util.newSequenceOf("Controls", controls);

		return ctrlsValue;
	}

	/**
	 * Each algorithm identifier is written only when its object ID is set, under context tags 0, 1
	 * and 3. The encrypted symmetric key, the value hint and the encrypted value pass through as
	 * given.
	 */
	public static Asn1Value encodeEncryptedValue(EncryptedValue value) {
		Asn1Value valueAlgID = null;
		ObjectID algOid = value.getIntendedAlgObjectID();
		if (algOid != null) {
			valueAlgID = encodeAlgorithmIdentifier(algOid.toString(), value.getIntendedAlgParams()).getFieldTag(Asn1Util.contextTag(0));
		}

		Asn1Value symmAlgID = null;
		algOid = value.getSymmetricAlgObjectID();
		if (algOid != null) {
			symmAlgID = encodeAlgorithmIdentifier(algOid.toString(), value.getSymmetricAlgParams()).getFieldTag(Asn1Util.contextTag(1));
		}

		Asn1Value keyAlgID = null;
		algOid = value.getKeyAlgObjectID();
		if (algOid != null) {
			keyAlgID = encodeAlgorithmIdentifier(algOid.toString(), value.getKeyAlgParams()).getFieldTag(Asn1Util.contextTag(3));
		}

		Asn1Value encVal = Asn1Util.newSequence(
				"EncryptedValue", new Object[] { 
				valueAlgID, 
				symmAlgID, 
				value.getEncryptedSymmKey(), 
				keyAlgID, 
				value.getValueHint(), 
				value.getEncryptedValue() });

		return encVal;
	}

	/**
	 * Collects, in order, the name/value pairs string, an embedded certificate request and any raw
	 * registration items. The request is included only when its ID is set, and its controls only
	 * when present.
	 */
	public static Asn1Value encodeRegInfo(RegInfoSpec regInfoSpec)
			throws CertRequestException {
		List regInfos = new ArrayList();

		Map utf8pairs = regInfoSpec.getNameValuePairs();
		if (utf8pairs != null) {
			String str = encodeUtf8Pairs(utf8pairs);
			Asn1Value utf8str = Asn1Util.newString(CharacterStringType.UTF8_STRING, str);

			Asn1Value info = encodeAttribute(ObjectIdentifier.UTF8_PAIRS, utf8str);

			regInfos.add(info);
		}

		if (regInfoSpec.getCertRequestID() != null) {
			ControlsSpec certReqControls = regInfoSpec.getCertRequestControls();

			Asn1Value certRequest = Asn1Util.newSequence(
					"CertRequest", new Object[] { 
					regInfoSpec.getCertRequestID(), 
					encodeCertTemplate(regInfoSpec.getCertRequestTemplate()), 
					certReqControls == null ? null : encodeControls(certReqControls) });

			Asn1Value info = encodeAttribute(ObjectIdentifier.CERT_REQ, certRequest);

			regInfos.add(info);
		}

		List otherRegInfos = regInfoSpec.getOtherRegInfos();
		if (otherRegInfos != null) {
			for (byte[] regInfo : (List<byte[]>)otherRegInfos) {
				Asn1Value attr = Asn1Util.decode("AttributeTypeAndValue", regInfo, 0);
				regInfos.add(attr);
			}
		}

		Asn1Value regInfoValue = Asn1Util.newSequenceOf("Controls", regInfos);

		return regInfoValue;
	}

	/**
	 * Parameters, when given, must be a complete encoding; decoding them with AnyTag accepts any
	 * parameter type.
	 */
	private static Asn1Value encodeAlgorithmIdentifier(String oid, byte[] params) {
		Object[] algIdFields = { oid, 
				params == null ? null : Asn1Util.decodeAs(AnyTag.INSTANCE, params, 0) };

		Asn1Value algId = Asn1Util.newSequence("AlgorithmIdentifier", algIdFields);
		return algId;
	}

	/**
	 * A time equal to farFutureDate is not before it, so it takes the second time type.
	 */
	private static Asn1Value encodeTime(Date time) {
		Asn1Value encodedTime = null;

		if (time.before(farFutureDate))
			encodedTime = Asn1Util.newTime(TagClass.INSTANCE, time);
		else {
			encodedTime = Asn1Util.newTime(Asn1TagClass.INSTANCE, time);
		}

		return encodedTime;
	}

	/**
	 * Reads the positions encodeCertTemplate writes (3, 4, 5, 6, 9). An absent element leaves the
	 * matching spec field unset.
	 */
	public static CertTemplateSpec decodeCertTemplate(Asn1Value certTemplate, SecurityContext secCtx)
			throws CertRequestException {
		CertTemplateSpec certTemplateSpec = new CertTemplateSpec();

		Asn1Value issuer = certTemplate.elementAt(3);
		if (issuer != null) {
			// Names sit context-tagged inside the template, so each is re-encoded without that tag
			// and parsed as an RDNSequence to get the principal.
			Asn1Value names = Asn1Util.parse("RDNSequence", Asn1Util.encode(issuer.withTag(-1)));

			certTemplateSpec.setIssuer(new X500Principal(
							Asn1Util.encodeName(names)));
		}

		Asn1Value optionalValidity = certTemplate.elementAt(4);
		if (optionalValidity != null) {
			// Both bounds are read as Asn1GeneralizedTime, and either may be absent, which gives a
			// null bound.
			Asn1GeneralizedTime notBeforeValue = (Asn1GeneralizedTime)optionalValidity.elementAt(0);

			Asn1GeneralizedTime nfAfterValue = (Asn1GeneralizedTime)optionalValidity.elementAt(1);

			certTemplateSpec.setValidity(notBeforeValue == null ? null : notBeforeValue.getDate(), nfAfterValue == null ? null : nfAfterValue.getDate());
		}

		Asn1Value subject = certTemplate.elementAt(5);
		if (subject != null) {
			Asn1Value names = Asn1Util.parse("RDNSequence", Asn1Util.encode(subject.withTag(-1)));

			certTemplateSpec.setSubject(new X500Principal(
							Asn1Util.encodeName(names)), false);
		}

		Asn1Value subjectPubKeyInfo = certTemplate.elementAt(6);
		if (subjectPubKeyInfo != null) {
			AsnType type = TypeRegistry.INSTANCE.lookup("SubjectPublicKeyInfo");

			// The key field is held as an AnyValue. Its bytes are parsed against
			// SubjectPublicKeyInfo carrying context tag 6, matching how encodeCertTemplate writes
			// it.
			Asn1Value pki = Asn1Util.parseAs(type.withTag(Asn1Util.contextTag(6)), ((AnyValue)subjectPubKeyInfo).toByteBuffer()).getFieldTag(type.getUniversalTag());
			try
			{
				certTemplateSpec.setPublicKey(
						new PublicKeyInfo(pki, secCtx, CipherProvider.allowed).getPublicKey());
			}
			catch (GeneralSecurityException gse) {
				// A key that PublicKeyInfo cannot build under the given context fails the whole
				// template.
				throw new CertRequestException("Request contains unrecognized public key.", gse);
			}

		}

		Asn1Value extensions = certTemplate.elementAt(9);
		if (extensions != null) {
			certTemplateSpec.setExtensions(CertExtensionCodec.parseRequestExtensions(new ExtensionMap(extensions, 0)));
		}

		return certTemplateSpec;
	}

	/**
	 * Reads positions 0 to 5 in the layout encodeEncryptedValue writes. Position 5 is read
	 * unconditionally, so it must be present; the others are optional.
	 */
	public static EncryptedValue decodeEncryptedValue(Asn1Value encryptedValue) {
		EncryptedValue encValue = new EncryptedValue();

		Asn1Value intendedAlg = encryptedValue.elementAt(0);
		Asn1Value symAlg = encryptedValue.elementAt(1);
		Asn1Value symmetricKey = encryptedValue.elementAt(2);
		Asn1Value keyAlg = encryptedValue.elementAt(3);
		Asn1Value valueHint = encryptedValue.elementAt(4);
		Asn1BitString encryptedVal = (Asn1BitString)encryptedValue.elementAt(5);

		encValue.setEncryptedValue(encryptedVal.getBytes());

		if (intendedAlg != null) {
			ObjectIdentifier2 oid = (ObjectIdentifier2)intendedAlg.elementAt(0);
			// Parameters are optional, and when present their full encoding is kept as bytes.
			AnyValue params = (AnyValue)intendedAlg.elementAt(1);
			encValue.setIntendedAlg(new ObjectID(oid.toString()), 
			        params == null ? null : params.getEncoded());
		}

		if (symAlg != null) {
			ObjectIdentifier2 oid = (ObjectIdentifier2)symAlg.elementAt(0);
			AnyValue params = (AnyValue)symAlg.elementAt(1);
			encValue.setSymmetricAlg(new ObjectID(oid.toString()), 
			        params == null ? null : params.getEncoded());
		}

		if (symmetricKey != null) {
			encValue.setEncryptedSymmetricKey(((Asn1BitString)symmetricKey).getBytes());
		}

		if (keyAlg != null) {
			ObjectIdentifier2 oid = (ObjectIdentifier2)keyAlg.elementAt(0);
			AnyValue params = (AnyValue)keyAlg.elementAt(1);
			encValue.setKeyAlg(new ObjectID(oid.toString()), 
			        params == null ? null : params.getEncoded());
		}

		if (valueHint != null) {
			encValue.setValueHint(((Asn1OctetString)valueHint).getOctets());
		}

		return encValue;
	}

	/**
	 * Writes each entry as escaped name, '?', escaped value, '%', in the map's iteration order.
	 * For example, {a=1, b%=?} gives a?1%b%25?%3f%.
	 */
	private static String encodeUtf8Pairs(Map utf8pairs)
	{
		StringBuffer utf8pairStr = new StringBuffer();

		for (Map.Entry entry : (Set<Map.Entry>)utf8pairs.entrySet()) {
			utf8pairStr.append(escapeUtf8Pair((String)entry.getKey()));
			utf8pairStr.append("?");
			utf8pairStr.append(escapeUtf8Pair((String)entry.getValue()));
			utf8pairStr.append("%");
		}

		return utf8pairStr.toString();
	}

	/**
	 * Matches pairs back to back from the start with lookingAt, moving the region past each match.
	 * Tracing a?1%b%25?%3f% gives a=1 and then b%=?, ending with index at the string length. An
	 * empty string gives an empty map. A repeated name overwrites the earlier value but keeps its
	 * first position.
	 */
	public static Map decodeUtf8Pairs(String utf8pairStr)
			throws CertRequestException {
		Map utf8pairs = new LinkedHashMap();

		// Stays 0 when nothing matches, so a non-empty string with no valid pair is rejected.
		int index = 0;
		Matcher utf8pairMatcher = utf8PairPattern.matcher(utf8pairStr);
		while (utf8pairMatcher.lookingAt()) {
			utf8pairs.put(unescapeUtf8Pair(utf8pairMatcher.group(1)), 
			        unescapeUtf8Pair(utf8pairMatcher.group(3)));
			index = utf8pairMatcher.end();
			utf8pairMatcher.region(index, utf8pairStr.length());
		}

		if (index != utf8pairStr.length()) {
			throw new CertRequestException("RegInfo utf8pairs attribute contained invalidly formatted data.");
		}

		return utf8pairs;
	}

	/**
	 * Dispatches each attribute by identifier. Name/value pairs and an embedded certificate
	 * request are decoded into the spec, and anything else is kept as its re-encoded attribute. A
	 * repeated identifier is applied again.
	 */
	public static RegInfoSpec decodeRegInfo(Asn1Value regInfo, SecurityContext secCtx)
			throws CertRequestException {
		RegInfoSpec regInfoSpec = new RegInfoSpec();

		for (int i = 0; i < regInfo.size(); i++) {
			Asn1Value attribute = regInfo.elementAt(i);
			Asn1Value oid = attribute.elementAt(0);
			AnyValue value = (AnyValue)attribute.elementAt(1);

			if (oid.equals(ObjectIdentifier.UTF8_PAIRS.getOidValue())) {
				Asn1Value utf8str = Asn1Util.parseString(CharacterStringType.UTF8_STRING, value.toByteBuffer());

				Map utf8pairs = decodeUtf8Pairs(utf8str.toString());

				regInfoSpec.setNameValuePairs(utf8pairs);
			} else if (oid.equals(ObjectIdentifier.CERT_REQ.getOidValue())) {
				Asn1Value certReq = 
				        Asn1Util.decode("CertRequest", value.getEncoded(), 0);

				BigInteger certReqId = ((Asn1Integer)certReq.elementAt(0)).getBigInteger();
				CertTemplateSpec certTemplate = 
				        decodeCertTemplate(certReq.elementAt(1), secCtx);

				Asn1Value ctrlsValue = certReq.elementAt(2);
				ControlsSpec ctrls = null;

				if (ctrlsValue != null) {
					ctrls = decodeControls(ctrlsValue, secCtx);
				}

				regInfoSpec.setCertRequest(certReqId, certTemplate, ctrls);
			} else {
				regInfoSpec.addOtherRegInfo(Asn1Util.encode(attribute));
			}
		}

		return regInfoSpec;
	}

	/**
	 * %3f is restored before %25, so an escaped literal %3f, written %253f, comes back as %3f
	 * rather than '?'.
	 */
	private static String unescapeUtf8Pair(String str) {
		return str.replaceAll("%3f", "?").replaceAll("%25", "%");
	}

	/**
	 * Registers one handler for each of the six control identifiers encodeControls writes. Any
	 * other identifier decodes to raw bytes.
	 */
	private static Map createHandlerMap() {
		Map map = new HashMap();

		map.put(ObjectIdentifier.REG_TOKEN.getOidValue(), new RegTokenHandler());

		map.put(ObjectIdentifier.AUTHENTICATOR.getOidValue(), new AuthenticatorHandler());

		map.put(ObjectIdentifier.PUBLICATION_INFO.getOidValue(), new PubInfoHandler());

		map.put(ObjectIdentifier.ARCHIVE_OPTIONS.getOidValue(), new ArchiveHandler());

		map.put(ObjectIdentifier.OLD_CERT_ID.getOidValue(), new OldCertIdHandler());

		map.put(ObjectIdentifier.PROTOCOL_ENCR_KEY.getOidValue(), new ProtocolKeyHandler());

		return map;
	}

	/**
	 * Hands each recognised control's value to its handler, which writes into the shared
	 * ControlsSpec. Unknown controls are re-encoded whole and kept through addControl. Controls
	 * are applied in sequence order, once per occurrence.
	 */
	public static ControlsSpec decodeControls(Asn1Value controls, SecurityContext secCtx)
			throws CertRequestException {
		ControlsSpec controlsSpec = new ControlsSpec();

		for (int i = 0; i < controls.size(); i++) {
			Asn1Value attribute = controls.elementAt(i);
			Asn1Value oid = attribute.elementAt(0);

			ControlHandler handler = (ControlHandler)controlHandlers.get(oid);
			if (handler == null)
				controlsSpec.addControl(Asn1Util.encode(attribute));
			else {
				handler.applyControl((AnyValue)attribute.elementAt(1), controlsSpec, secCtx);
			}
		}

		return controlsSpec;
	}

	/**
	 * For example, a%b? becomes a%25b%3f.
	 */
	private static String escapeUtf8Pair(String str) {
		// '%' is escaped first so the '%' of an escaped '?' is not escaped again.
		return str.replaceAll("\\%", "\\%25").replaceAll("\\?", "\\%3f");
	}
}
