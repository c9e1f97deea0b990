/*
 * Checks Asn1Util against its named type definitions: building a value and encoding it to fixed
 * DER bytes, decoding those bytes back, the ordering of SET OF values, and failure with
 * Asn1Exception on bad input.
 */
package com.rsa.cryptoj.keys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.util.HexFormat;

import org.junit.Test;

public class Asn1UtilTest {

	@Test
	public void algorithmIdentifierRoundTripsThroughTheTypeDefinitions() {
		Asn1Value built = Asn1Util.build("AlgorithmIdentifier", new Object[] {"1.2.840.113549.1.1.11", new Asn1Null()});
		byte[] der = Asn1Util.encode(built);
		// The DER the JDK writes for sha256WithRSAEncryption.
		assertArrayEquals(HexFormat.of().parseHex("300d06092a864886f70d01010b0500"), der);
		// Decoding the DER and encoding the result again must give the same bytes, so decode and
		// encode agree on the type definition.
		assertArrayEquals(der, Asn1Util.encode(Asn1Util.decode("AlgorithmIdentifier", der, 0)));
	}

	@Test
	public void setOfValuesEncodeInAscendingUnsignedOrder() {
		// An attribute whose two values have encodings of the same length: 04 01 7f comes before 04 01 80.
		Asn1Value attribute = Asn1Util.build("Attribute", new Object[] {"1.2.840.113549.1.9.3",
				new Object[] {Asn1Util.build("Data", new byte[] {(byte) 0x80}), Asn1Util.build("Data", new byte[] {0x7f})}});
		// The values are built with 80 first, but the expected bytes hold 7f first: the test
		// passes only if the encoder orders them as unsigned bytes, since a signed comparison
		// would put 80 (-128) first.
		assertArrayEquals(HexFormat.of().parseHex("301306092a864886f70d010903310604017f040180"), Asn1Util.encode(attribute));
	}

	@Test
	public void malformedInputFailsWithAsn1Exception() {
		// Truncated: the SEQUENCE claims five bytes, the OID one, and the data ends.
		assertThrows(Asn1Exception.class, () -> Asn1Util.decode("AlgorithmIdentifier", new byte[] {0x30, 0x05, 0x06, 0x01}, 0));
		// An OCTET STRING where a SEQUENCE is defined.
		assertThrows(Asn1Exception.class, () -> Asn1Util.decode("AlgorithmIdentifier", new byte[] {0x04, 0x01, 0x00}, 0));
	}
}
