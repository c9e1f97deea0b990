package com.rsa.cryptoj.keys;

import support.text.format.util.MessageUtils;

/**
 * This class represents a generic X.509 certificate extension.
 *
 */

class CertExtension {
	
	private final ObjectIdentifier2 extensionId;
	private boolean critical;
	private final Asn1OctetString valueOctets;
	private Asn1Value parsedExtension;
	
	
	/**
	 * Construct a CertExtension from scratch.
	 *
	 * Invoke getEncoded() to encode the extension into the middle
	 * of a certificate.
	 *
	 *
	 * @param extensionId extension OID, e.g. ObjectIdentifier.ISSUER_ALT_NAME
	 * @param critical specifies whether the extension is critical
	 * @param value DER encoding of extension value. This is the argument
	 *			that is wrapped in an OctetString and placed as the
	 *			octets for the extensionValue Asn1Value
	 */
	CertExtension( 
			ObjectIdentifier2 extensionId,
			boolean critical,
			byte[] value) {
		
		this.extensionId = extensionId;
		this.critical = critical;
		this.valueOctets = (Asn1OctetString)
			Asn1Util.wrap( OctetStringType.TYPE, value );
	}
	
	/**
	 * Builds an extension from an already parsed Extension node; that node is kept and returned
	 * unchanged by toAsn1, so re-encoding reproduces the parsed form.
	 */
	CertExtension ( 
		Asn1Value extension,
		int cert_id ) {
		
		this.parsedExtension = extension;
			
		ObjectIdentifier2 oid = (ObjectIdentifier2)
			extension.withName("extnID");

		// first find the algorithmOid that corresponds to the
		// object identifier contained in the extension.

		extensionId =
			NameTypeRegistry.find( cert_id, oid );
		
		// critical is optional in the encoding; when absent the field keeps its Java default of
		// false.
		BooleanValue crit = (BooleanValue) extension.withName("critical");

		if (crit != null)
			critical = crit.getBoolean();
		
		valueOctets = (Asn1OctetString)
			extension.withName("extnValue");
	}
	
	/**
	 * Get a one line string (or multi-line string of other records)
	 * from the extension.
	 */
	private String valueToString() {
		// Extensions with no registered formatter, or whose value fails to parse, fall back to a
		// hex dump of the raw value octets.
		ValueFormatter f = 
			(ValueFormatter) ExtensionFormatter.formatters.get(extensionId);

		if (f == null) {
			return defaultValueString();
		} else {
			try {
				return f.format(parseValue());
			} catch (Asn1Exception e) {
				return defaultValueString();
			}
		}
	}
	
	private String defaultValueString() {
		return MessageUtils.newBuffer("     Value: ")
			.append(ByteUtil.toHex(getValueBytes()))
			.toString();
	}
	
	/**
	 * A parsed extension is returned as is; otherwise the node is built from the fields, passing
	 * null for critical when false so the default is left out.
	 */
	public Asn1Value toAsn1() {
		if (parsedExtension != null)
			return parsedExtension;
		
		return Asn1Util.build("Extension", new Object[] { 
			extensionId.getOid(), 
			critical ? Boolean.TRUE : null,
			valueOctets });
	}
	
	/**
	 * The ASN.1 type used to parse the octets is looked up by extension id in
	 * AlgorithmMapper.extensionNames.
	 */
	public Asn1Value parseValue() {
		// parse the octet string to get the underlying extension value.
		
		return Asn1Util.parse(
			(String) AlgorithmMapper.extensionNames.get(extensionId),
			valueOctets.getValue(), 0);
	}
	
	public byte[] getEncoded() {
		return Asn1Util.encode(toAsn1());
	}
	
	public ObjectIdentifier2 getExtensionId() {
		return extensionId;
	}
	
	public boolean isCritical() {
		return critical;
	}
	
	public byte[] getValueBytes() {
		return Asn1Util.encode(valueOctets);
	}
	
	@Override
	public String toString() {
		StringBuffer s = MessageUtils.newBuffer("     Extension: ");

		// Extension: <name> (OID.<oid>)
		String known = (String)
			AlgorithmMapper.extensionNames.get(extensionId);
		
		// Unregistered extensions print only the OID in parentheses, with no name before it.
		if (known != null)
			s.append(known);
			
		s
			.append(" (OID.")
			.append(extensionId.toString())
			.append(")")
			.append(ByteUtil.LINE_SEPARATOR);
		
		s
			.append("     Critical: ")
			.append(critical)
			.append(ByteUtil.LINE_SEPARATOR);
		
		s.append(valueToString());
		
		return s.toString();
	}
	
}
