/*
 * Turns parsed X.509 certificate and CRL extension values into indented, multi-line text for
 * display. A map built once at class initialization ties each extension OID constant to an
 * anonymous ValueFormatter, and CertExtension looks up that map by its extension id before passing
 * the parsed value to format. Each formatter reads components out of the Asn1Value by position
 * with elementAt and hands them to shared static helpers. Most helpers return an empty string for
 * a null component, so optional fields drop out of the output. Names are rendered through
 * GeneralName2, and a relative distinguished name is re-encoded and read back through
 * X500Principal.
 */
package com.rsa.cryptoj.keys;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 *
 * Format extensions in an X.509 certificate so they are more readable
 *
 */
public class ExtensionFormatter {

	/**
	 * Leading spaces for every output line; nested lines add subIndent or a second indent, so
	 * deeper items sit further right.
	 */
	private static final String indent	= "     ";
	private static final String subIndent	= "   ";

	/**
	 * Prints one labelled line with the octets in hex. A null string, such as an absent keyID in
	 * an authority key identifier, yields an empty string, so callers can append the result
	 * without checking first.
	 */
	private static String formatOctetString( String msg, Asn1OctetString osv ) {
		if (osv == null)
			return "";

		byte[] data = osv.getBytes();

		return new StringBuffer()
			.append(indent)
			.append(msg)
			.append(": ")
			.append(ByteUtil.toHex(data))
			.append(ByteUtil.LINE_SEPARATOR)
			.toString();
	}

	/**
	 * Appends the name of each set bit, looked up in RevocationReasons.REASON_NAMES by bit
	 * position; for example bits {false, true, true} append the names at indices 1 and 2, each
	 * followed by ", ". There is no null check here, so each caller tests the component for null
	 * before calling.
	 */
	private static String formatReasonFlags( String msg, Asn1BitString bs) {
		StringBuffer buff = new StringBuffer();
		boolean [] bits = bs.toBooleanArray();

		buff.append(indent);
		buff.append(msg);
		buff.append(": ");

		for ( int i = 0; i < bits.length; i++ ) {
			if (bits[i]) {
				buff.append(RevocationReasons.REASON_NAMES.get(i) );
				buff.append(", ");
			}
		}
		buff.append(ByteUtil.LINE_SEPARATOR);
		return buff.toString();
	}

	/**
	 * Same layout as formatOctetString, using the value's own toString; null gives an empty
	 * string.
	 */
	private static String formatBoolean( String msg, BooleanValue bv) {
		if (bv == null)
			return "";

		return new StringBuffer()
			.append(indent)
			.append(msg)
			.append(": ")
			.append(bv.toString())
			.append(ByteUtil.LINE_SEPARATOR)
			.toString();
	}

	/**
	 * Same layout for integers; a null (absent optional) integer gives an empty string, which
	 * several formatters below rely on.
	 */
	private static String formatInteger(String msg, Asn1Integer iv ) {
		if (iv == null)
			return "";

		return new StringBuffer()
			.append(indent)
			.append(msg)
			.append(": ")
			.append(iv.toString())
			.append(ByteUtil.LINE_SEPARATOR)
			.toString();
	}


	/**
	 *	Names of key usages in various bits of X.509 certificates.
	 */

	static final String [] keyUsageNames = {
		"digitalSignature",
		"nonRepudiation",
		"keyEncipherment",
		"dataEncipherment",
		"keyAgreement",
		"keyCertSign",
		"cRLSign",
		"encipherOnly",
		"decipherOnly",
	};

	/**
	 * Map of Algorithm ID to ValueFormatter.
	 */
	static final Map formatters = buildFormatters();

	/**
	 * Keyed by ObjectIdentifier2; the map is wrapped unmodifiable, so it cannot be changed after class
	 * initialisation.
	 */
	private static Map buildFormatters() {
		// Filled by the puts below and wrapped unmodifiable at the end; putting the same OID twice
		// would keep only the later formatter.
		Map map = new HashMap();



		// AuthorityKeyIdentifier components are read by position 0 to 2, and each helper prints
		// nothing for a null component, so any subset of keyID, issuer names and serial number can
		// be shown.
		map.put(ObjectIdentifier.AUTHORITY_KEY_IDENTIFIER, new ValueFormatter() {

			@Override
			public String format(Asn1Value v) {
				Asn1OctetString	akid =
					(Asn1OctetString) v.elementAt(0);

				SequenceOfValue	seq =
					(SequenceOfValue) v.elementAt(1);

				Asn1Integer	serno =
					(Asn1Integer) v.elementAt(2);

				return new StringBuffer()
					.append( formatOctetString(
						"keyID",
						akid))
					.append( formatNames(
						"authorityCertIssuer",
						seq))
					.append( formatInteger(
						"authorityCertSerialNumber",
						serno))
					.toString();
			}
		});

		// For this extension the parsed value is itself the octet string, so it is cast and
		// printed directly as the key id.
		map.put(ObjectIdentifier.SUBJECT_KEY_IDENTIFIER, new ValueFormatter() {

			@Override
			public String format (Asn1Value value) {
				return new StringBuffer()
					.append( formatOctetString(
						"keyID",
						(Asn1OctetString) value ))
					.toString();
			}
		});

		// Bit i of the BIT STRING maps to keyUsageNames[i]. Bits beyond the nine table entries are
		// printed by index, so a set bit 9 appends "Unknown 9".
		map.put(ObjectIdentifier.KEY_USAGE, new ValueFormatter() {

			@Override
			public String format (Asn1Value v) {


				boolean [] bits = ((Asn1BitString) v).toBooleanArray();

				StringBuffer s = new StringBuffer();
				s.append(indent);
				s.append("Usages: ");

				for ( int i = 0; i < bits.length; i++ ) {

					if (bits[i]) {
						if (i < keyUsageNames.length) {
							s.append( keyUsageNames[i]);
						} else {
							s.append("Unknown ");
							s.append(i);
						}

						s.append(", ");
					}
				}

				s.append(ByteUtil.LINE_SEPARATOR);

				return s.toString();
			}
		});

		// Prints one OID per PolicyInformation on a single "Policies:" line.
		map.put(ObjectIdentifier.CERTIFICATE_POLICIES, new ValueFormatter() {

			@Override
			public String format (Asn1Value v) {
			/*
			 *	this would be a sequence of
			 *
			 *		PolicyInformation ::= SEQUENCE {
			 *			policyIdentifier   CertPolicyId,
			 *			policyQualifiers   SEQUENCE SIZE (1..MAX) OF
			 *						PolicyQualifierInfo OPTIONAL }
			 */

				StringBuffer s = new StringBuffer();
				s.append(indent);
				s.append("Policies: ");


				// Only element 0, the policyIdentifier, is read from each PolicyInformation;
				// policy qualifiers are not shown.
				for ( int i = 0; i < v.size(); i++ ) {
					s.append( ((ObjectIdentifier2) v.elementAt(i).elementAt(0)).toString() );
					s.append(", ");
				}

				s.append(ByteUtil.LINE_SEPARATOR);

				return s.toString();
			}
		});

		map.put(ObjectIdentifier.POLICY_MAPPINGS, new ValueFormatter() {

			@Override
			public String format (Asn1Value v) {
			/*
			 *	mapping ::= SEQUENCE {
			 *		issuerDomainPolicy OID,
			 *		subjectDomainPolicy OID }
			 */
				StringBuffer buff = new StringBuffer();

				// Each mapping is a two-element sequence: issuer domain policy OID at position 0,
				// subject domain policy OID at position 1.
				for ( int i = 0; i < v.size(); i++) {
					ObjectIdentifier2 idp = (ObjectIdentifier2)
						v.elementAt(i).elementAt(0);
					ObjectIdentifier2 sdp = (ObjectIdentifier2)
						v.elementAt(i).elementAt(1);

					buff.append(indent);
					buff.append("issuerDomainPolicy: ");
					buff.append(idp.toString());
					buff.append(", subjectDomainPolicy");
					buff.append(sdp.toString());
				}

				return buff.toString();
			}
		});

		// The value is the GeneralNames sequence itself, so it goes straight to formatNames.
		map.put(ObjectIdentifier.SUBJECT_ALT_NAME, new ValueFormatter() {

			@Override
			public String format (Asn1Value v) {
			/*
			 *	altNames ::= GeneralNames
			 *
			 *	GeneralNames ::= SEQUENCE SIZE (1..MAX) of GeneralName
			 */
				return
					new StringBuffer()
						.append( formatNames("altNames", v))
						.toString();
			}
		});

		map.put(ObjectIdentifier.ISSUER_ALT_NAME, new ValueFormatter() {

			@Override
			public String format (Asn1Value value) {
			/*
			 *	altNames ::= GeneralNames
			 *
			 *	GeneralNames ::= SEQUENCE SIZE (1..MAX) of GeneralName
			 */
				return new StringBuffer()
					.append( formatNames("altNames",  value))
					.toString();
			}
		});

		// Each Attribute in the sequence is printed through formatTypeValues between two bracket
		// lines.
		map.put(ObjectIdentifier.SUBJECT_DIRECTORY_ATTRIBUTES, new ValueFormatter() {

			@Override
			public String format (Asn1Value value) {
			/*
			 *	        subjectDirectoryAttributes      EXTENSION ::= {
			 *		SYNTAX          SubjectDirectoryAttributes
			 *		IDENTIFIED BY   id-ce-subjectDirectoryAttributes }
			 *	SubjectDirectoryAttributes ::= SEQUENCE SIZE (1..MAX) OF Attribute
			 */

				StringBuffer buff = new StringBuffer();

				for ( int i = 0; i < value.size(); i++) {
					buff.append(indent);
					buff.append("[");
					buff.append(ByteUtil.LINE_SEPARATOR);
					buff.append( formatTypeValues( value.elementAt(i)));
					buff.append(indent);
					buff.append("[");
					buff.append(ByteUtil.LINE_SEPARATOR);
				}

				return buff.toString();
			}
		});

		// cA has DEFAULT FALSE and pathLenConstraint is optional, so either position may be null;
		// formatBoolean and formatInteger then print nothing for it.
		map.put(ObjectIdentifier.BASIC_CONSTRAINTS, new ValueFormatter() {

			@Override
			public String format (Asn1Value value) {
			/*
			 *	        basicConstraints EXTENSION ::= {
			 *		SYNTAX BasicConstraintsSyntax
			 *		IDENTIFIED BY id-ce-basicConstraints }
			 *
			 *	BasicConstraintsSyntax ::= SEQUENCE {
			 *	cA BOOLEAN DEFAULT FALSE,
			 *	pathLenConstraint INTEGER (0..MAX) OPTIONAL
			 */
				return new StringBuffer()
					.append( formatBoolean(
						"cA",
						(BooleanValue) value.elementAt(0)))
					.append( formatInteger(
						"pathLenConstraint",
						(Asn1Integer) value.elementAt(1)))
					.toString();
			}
		});

		// Both subtree lists are optional; formatGeneralSubtrees returns an empty string for a
		// null element, so only the lists present are printed, followed by one line separator.
		map.put(ObjectIdentifier.NAME_CONSTRAINTS, new ValueFormatter() {

			@Override
			public String format (Asn1Value value) {
	/*
	 *        nameConstraints EXTENSION ::= {
	 *	SYNTAX NameConstraintsSyntax
	 *	IDENTIFIED BY id-ce-nameConstraints }
	 *
	 *	NameConstraintsSyntax ::= SEQUENCE {
	 *	permittedSubtrees [0] GeneralSubtrees OPTIONAL,
	 *	excludedSubtrees  [1] GeneralSubtrees OPTIONAL }
	 */

	/*
	 *	GeneralSubtrees ::= SEQUENCE SIZE (1..MAX) OF GeneralSubtree
	 *
	 *	GeneralSubtree ::= SEQUENCE {
	 *	base                    GeneralName,
	 *	minimum         [0]     BaseDistance DEFAULT 0,
	 *	maximum         [1]     BaseDistance OPTIONAL }
	 *
	 *	BaseDistance ::= INTEGER (0..MAX)
	 */
				return new StringBuffer()
					.append( formatGeneralSubtrees(
						"permittedSubtrees",
						value.elementAt(0)))
					.append( formatGeneralSubtrees(
						"excludedSubtrees",
						value.elementAt(1)))
					.append(ByteUtil.LINE_SEPARATOR)
					.toString();
			}
		});


		// Both SkipCerts values are optional integers at positions 0 and 1; absent ones drop out
		// through formatInteger's null check.
		map.put(ObjectIdentifier.POLICY_CONSTRAINTS, new ValueFormatter() {

			@Override
			public String format (Asn1Value value) {
	/*
	 *        policyConstraints EXTENSION ::= {
	 *	SYNTAX PolicyConstraintsSyntax
	 *	IDENTIFIED BY id-ce-policyConstraints }
	 *
	 *	PolicyConstraintsSyntax ::= SEQUENCE {
	 *	requireExplicitPolicy [0] SkipCerts OPTIONAL,
	 *	inhibitPolicyMapping  [1] SkipCerts OPTIONAL }
	 *
	 *	SkipCerts ::= INTEGER (0..MAX)
	 */

				return new StringBuffer()
					.append( formatInteger(
						"requireExplicitPolicy",
						(Asn1Integer) value.elementAt(0)))
					.append( formatInteger(
						"inhibitPolicyMapping",
						(Asn1Integer) value.elementAt(1)))
					.append(ByteUtil.LINE_SEPARATOR)
					.toString();
			}
		});

		// Each element of the sequence is a key purpose OID, printed in order on one "Usage oids:"
		// line.
		map.put(ObjectIdentifier.EXTENDED_KEY_USAGE, new ValueFormatter() {

			@Override
			public String format (Asn1Value v) {
				// the value is a sequence of key purpose OIDs

				StringBuffer s = new StringBuffer();
				s.append(indent);
				s.append("Usage oids: ");

				for ( int i = 0; i < v.size(); i++ ) {
					s.append( ((ObjectIdentifier2)
						v.elementAt(i)).toString());
					s.append(", ");
				}

				s.append(ByteUtil.LINE_SEPARATOR);

				return s.toString();
			}
		});

		// Each DistributionPoint in the sequence is printed through formatDistributionPointBody
		// between two bracket lines.
		map.put(ObjectIdentifier.CRL_DISTRIBUTION_POINTS, new ValueFormatter() {

			@Override
			public String format (Asn1Value value) {
				// the value is a sequence of distribution points

				StringBuffer buff = new StringBuffer();

				for ( int i = 0; i < value.size(); i++) {
					buff.append(indent);
					buff.append("[");
					buff.append(ByteUtil.LINE_SEPARATOR);
					buff.append( formatDistributionPointBody(
						value.elementAt(i)));
					buff.append(indent);
					buff.append("[");
					buff.append(ByteUtil.LINE_SEPARATOR);
				}

				return buff.toString();
			}
		});

		// The value is a bare INTEGER. formatInteger already ends its line, so the extra separator
		// leaves a blank line after it.
		map.put(ObjectIdentifier.INHIBIT_ANY_POLICY, new ValueFormatter() {

			@Override
			public String format (Asn1Value v) {
				return new StringBuffer()
					.append( formatInteger("Value", (Asn1Integer) v))
					.append(ByteUtil.LINE_SEPARATOR)
					.toString();
			}
		});

		// Each element is an AccessDescription, and formatAccessDescription prints its method and
		// location between two bracket lines.
		map.put(ObjectIdentifier.AUTHORITY_INFO_ACCESS, new ValueFormatter() {

			@Override
			public String format (Asn1Value value) {

			/*
			 *	Order of fields:
			 *
			 *		accessMethod and accessLocation
			 */

			StringBuffer buff = new StringBuffer();

			for ( int i = 0; i < value.size(); i++) {
				Asn1Value access_block =
					value.elementAt(i);

				buff.append(indent);
				buff.append("[");
				buff.append(ByteUtil.LINE_SEPARATOR);
				buff.append(
					formatAccessDescription(access_block));
				buff.append(indent);
				buff.append("[");
				buff.append(ByteUtil.LINE_SEPARATOR);
			}

			return buff.toString();
			}
		});

		// Uses the same layout as the authority information access formatter, one bracketed block
		// per AccessDescription.
		map.put(ObjectIdentifier.SUBJECT_INFO_ACCESS, new ValueFormatter() {

			@Override
			public String format (Asn1Value value) {

				/*
				 *	Order of fields:
				 *
				 *		accessMethod, accessLocation
				 */

				StringBuffer buff = new StringBuffer();

				for ( int i = 0; i < value.size(); i++) {
					Asn1Value access_block =
						value.elementAt(i);

					buff.append(indent);
					buff.append("[");
					buff.append(ByteUtil.LINE_SEPARATOR);
					buff.append(
						formatAccessDescription(access_block));
					buff.append(indent);
					buff.append("[");
					buff.append(ByteUtil.LINE_SEPARATOR);
				}

				return buff.toString();
			}
		});

		// A bare INTEGER printed like inhibitAnyPolicy, ending in a blank line.
		map.put(ObjectIdentifier.CRL_NUMBER, new ValueFormatter() {

			@Override
			public String format (Asn1Value v) {
				return new StringBuffer()
					.append( formatInteger("Value", (Asn1Integer) v))
					.append(ByteUtil.LINE_SEPARATOR)
					.toString();
			}
		});

		// A bare INTEGER, formatted exactly like the CRL number.
		map.put(ObjectIdentifier.DELTA_CRL_INDICATOR, new ValueFormatter() {

			@Override
			public String format (Asn1Value v) {
				return new StringBuffer()
					.append( formatInteger("Value", (Asn1Integer) v))
					.append(ByteUtil.LINE_SEPARATOR)
					.toString();
			}
		});

		// All six fields are OPTIONAL or DEFAULT, so every position is tested for null before its
		// helper runs. Position 0 is a DistributionPointName and position 3 a reason BIT STRING;
		// the others are booleans.
		map.put(ObjectIdentifier.ISSUING_DISTRIBUTION_POINT, new ValueFormatter() {

			@Override
			public String format (Asn1Value value) {
			/*
			 *        issuingDistributionPoint EXTENSION ::= {
			 *	SYNTAX IssuingDistPointSyntax
			 *	IDENTIFIED BY id-ce-issuingDistributionPoint }
			 *
			 *	IssuingDistPointSyntax ::= SEQUENCE {
			 *	distributionPoint [0] DistributionPointName
			 *	OPTIONAL,
			 *	onlyContainsUserCerts        [1]     BOOLEAN     DEFAULT FALSE,
			 *    onlyContainsCACerts          [2]     BOOLEAN     DEFAULT FALSE,
			 *    onlySomeReasons              [3]
			 *	ReasonFlags     OPTIONAL,
			 *    indirectCRL          	   [4]
			 *	BOOLEAN                 DEFAULT FALSE,
			 *    onlyContainsAttributeCerts	   [5] BOOLEAN
			 *	                                        DEFAULT FALSE }
			 */

				StringBuffer buff = new StringBuffer();

				if (value.elementAt(0) != null)
					buff.append(
						formatDistributionPoint(
						value.elementAt(0)));

				if (value.elementAt(1) != null)
					buff.append( formatBoolean(
					"onlyContainsUserCerts",
					(BooleanValue) value.elementAt(1)));

				if (value.elementAt(2) != null)
					buff.append( formatBoolean(
					"onlyContainsCACerts",
					(BooleanValue) value.elementAt(2)));

				if (value.elementAt(3) != null)
					buff.append( formatReasonFlags(
					"reasons", (Asn1BitString) value.elementAt(3)));

				if (value.elementAt(4) != null)
					buff.append( formatBoolean(
						"indirectCRL",
						(BooleanValue) value.elementAt(4)));

				if (value.elementAt(5) != null)
					buff.append( formatBoolean(
						"onlyContainsAttributeCerts",
						(BooleanValue) value.elementAt(5)));

				return buff.toString();
			}
		});


		// The ENUMERATED value is used directly as the index into RevocationReasons.REASON_NAMES.
		map.put(ObjectIdentifier.REASON_CODE, new ValueFormatter() {

			@Override
			public String format (Asn1Value v) {
				// the enumerated value indexes the reason name table
				int revreason =
					((EnumeratedValue) v).getValue();

				return new StringBuffer()
					.append(indent)
					.append("Value: ")
					.append( RevocationReasons.REASON_NAMES.get(revreason))
					.append(ByteUtil.LINE_SEPARATOR)
					.toString();
			}
		});

		// The date value is printed with its own toString, with no reformatting here.
		map.put(ObjectIdentifier.INVALIDITY_DATE, new ValueFormatter() {
			
			@Override
			public String format (Asn1Value v) {
				return new StringBuffer()
					.append(indent)
					.append("Value: ")
					.append(v.toString())
					.append(ByteUtil.LINE_SEPARATOR)
					.toString();
			}
		});

		// The value is a GeneralNames sequence, printed through formatNames under the label
		// "issuerNames".
		map.put(ObjectIdentifier.CERTIFICATE_ISSUER, new ValueFormatter() {

			@Override
			public String format (Asn1Value value) {
	/*
	 *        certificateIssuer EXTENSION ::= {
	 *	SYNTAX GeneralNames
	 *	IDENTIFIED BY id-ce-certificateIssuer }
	 *
	 */
	/*
	 *	GeneralNames ::= SEQUENCE SIZE (1..MAX) of GeneralName
	 */

				return new StringBuffer()
					.append( formatNames("issuerNames", value))
					.toString();
			}
		});

		// Wrapping makes the shared static map read-only after class initialization.
		return Collections.unmodifiableMap(map);
	}

	/**
	 * Prints a header with the name count, then one numbered line per name starting at 1. Two
	 * names give "altNames: 2 names" followed by "1) ..." and "2) ...". A null list gives an empty
	 * string, which is how absent optional GeneralNames fields are skipped.
	 */
	static String formatNames(String msg, Asn1Value names) {

		if (names == null)
			return "";

		StringBuffer buff = new StringBuffer();
		int	nelem = names.size();

		buff.append(indent);
		buff.append(subIndent);
		buff.append(msg);
		buff.append(": ");
		buff.append(nelem);
		buff.append(" names");
		buff.append(ByteUtil.LINE_SEPARATOR);

		for ( int i = 0; i < nelem; i++) {
			GeneralName2 gn = new GeneralName2(names.elementAt(i));
			buff.append(indent);
			buff.append(indent);
			buff.append(i + 1);
			buff.append(") ");
			buff.append(gn.toString());
			buff.append(ByteUtil.LINE_SEPARATOR);
		}
		return buff.toString();
	}

	/**
	 * Each GeneralSubtree has its base name at position 0 and optional minimum and maximum at
	 * positions 1 and 2. The base is always printed. The bounds appear only when present and are
	 * indented further than the base line.
	 */
	static String formatGeneralSubtrees(String elemName, Asn1Value names) {

		if (names == null)
			return "";

		StringBuffer buff = new StringBuffer();
		int	nelem = names.size();

		buff.append(indent);
		buff.append(elemName);
		buff.append(": ");
		buff.append(ByteUtil.LINE_SEPARATOR);

		for ( int i = 0; i < nelem; i++) {
			Asn1Value value = names.elementAt(i);
			GeneralName2 base = new GeneralName2(value.elementAt(0));
			buff.append(indent);
			buff.append(subIndent);
			buff.append("base: ");
			buff.append(base.toString());
			buff.append(ByteUtil.LINE_SEPARATOR);

			if ( value.elementAt(1) != null) {
				buff.append(indent);
				buff.append(indent);
				buff.append(
					formatInteger("minimum", (Asn1Integer) value.elementAt(1)));
			}

			if ( value.elementAt(2) != null) {
				buff.append(indent);
				buff.append(indent);
				buff.append(
					formatInteger("maximum", (Asn1Integer) value.elementAt(2)));
			}
		}

		return buff.toString();
	}

	/**
	 * The argument is an AccessDescription: element 0 is the access method OID, printed with its
	 * toString, and element 1 is a GeneralName rendered through GeneralName2. Both elements are
	 * read without null checks.
	 */
	static String formatAccessDescription(Asn1Value oid) {

		return new StringBuffer()
			.append(indent)
			.append("accessMethod: ")
			.append(oid.elementAt(0).toString())
			.append(ByteUtil.LINE_SEPARATOR)
			.append(indent)
			.append("accessLocation: ")
			.append( new GeneralName2(oid.elementAt(1)).toString())
			.append(ByteUtil.LINE_SEPARATOR)
			.toString();
	}

	/**
	 * An Attribute holds its type at position 0 and its set of values at position 1. The value
	 * types are not interpreted here, so each value is printed as the hex of its full encoding.
	 */
	static String formatTypeValues(Asn1Value typeval) {

		final String MSG_TypeValue = "type =";
		StringBuffer buff = new StringBuffer();

		buff.append(indent);
		buff.append(MSG_TypeValue);
		buff.append(typeval.elementAt(0).toString());
		buff.append(", values = ");
		buff.append(ByteUtil.LINE_SEPARATOR);

		for ( int i = 0; i < typeval.elementAt(1).size(); i++) {

			AnyValue value = (AnyValue)
				typeval.elementAt(1).elementAt(i);

			buff.append(indent);
			buff.append(subIndent);
			buff.append(ByteUtil.toHex(value.getEncodedCopy()));
			buff.append(ByteUtil.LINE_SEPARATOR);
		}

		return buff.toString();
	}

	/**
	 * DistributionPoint fields sit at positions 0 to 2 (name, reasons, cRLIssuer), and each one is
	 * printed only when present.
	 */
	static String formatDistributionPointBody(Asn1Value crlDBody) {

		StringBuffer buff = new StringBuffer();

		if (crlDBody.elementAt(0) != null)
			buff.append(formatDistributionPoint(crlDBody.elementAt(0)));

		if (crlDBody.elementAt(1) != null)
			buff.append(
				formatReasonFlags(
				"reasons", (Asn1BitString) crlDBody.elementAt(1)));

		if (crlDBody.elementAt(2) != null) {
			buff.append(indent);
			buff.append( formatNames("cRLIssuer", crlDBody.elementAt(2)));
		}

		return buff.toString();

	}

	/**
	 * Prints a header line, then the name under whichever CHOICE arm the node holds, then a line
	 * separator.
	 */
	static String formatDistributionPoint (Asn1Value dpNode) {

		/*
		 * DistributionPointName ::= CHOICE {
		 *   fullName	[0]	GeneralNames,
		 *   nameRelativeToCRLIssuer [1]
		 *	RelativeDistuishedName	}
		 */

		StringBuffer buff = new StringBuffer();
		buff.append(indent);
		buff.append("distributionPoint ");
		buff.append(ByteUtil.LINE_SEPARATOR);

		String buff2;

		// The value type picks the CHOICE arm: a SET OF is printed as nameRelativeToCRLIssuer
		// and any other as fullName.
		int tag_class =
			Asn1Util.tagClass(dpNode.getTagValue().getImplicitTag());

		// A SET OF node is treated as a relative distinguished name; any other node is passed to
		// formatNames as a list of general names.
		if (!(dpNode instanceof SetOfValue)) {
			buff2 = formatNames("fullName", dpNode);
		} else {
			buff.append("nameRelativeToCRLIssuer: ");
			buff2 = formatRelativeName(dpNode);
		}

		buff.append(buff2);
		buff.append(ByteUtil.LINE_SEPARATOR);

		return buff.toString();
	}

	/**
	 * Builds an RDNSequence whose single element is the set's components, DER-encodes it, and lets
	 * X500Principal produce the string form. X500Principal rejects an encoding it cannot parse
	 * with IllegalArgumentException.
	 */
	private static String formatRelativeName(Asn1Value nameNode)
	{
		Asn1Value algid =
			Asn1Util.build("RDNSequence", new Object[] {
			((SetOfValue) nameNode).getComponents() } );
		return new X500Principal(
			Asn1Util.encode(algid)).toString();
	}
}
