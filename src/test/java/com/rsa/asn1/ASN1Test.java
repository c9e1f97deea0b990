/*
 * Checks the ASN1 container encoder against the JDK by rebuilding an RSA SubjectPublicKeyInfo from
 * container templates, and checks that the decoder rejects input shorter than its length bytes
 * claim.
 */
package com.rsa.asn1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

import org.junit.Test;

public class ASN1Test {

	@Test
	public void subjectPublicKeyInfoTemplateMatchesTheJdk() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		RSAPublicKey jdk = (RSAPublicKey) generator.generateKeyPair().getPublic();
		// toByteArray gives two's-complement bytes with a leading zero when the top bit is set,
		// the form a DER INTEGER needs.
		byte[] n = jdk.getModulus().toByteArray();
		byte[] e = jdk.getPublicExponent().toByteArray();
		EndContainer end = new EndContainer();
		// The array is the nesting in order: each SequenceContainer opened is closed by the next
		// unmatched EndContainer.
		byte[] rsaPublicKey = ASN1.derEncode(new ASN1Container[] {new SequenceContainer(0, true, 0),
				new IntegerContainer(0, true, 0, n, 0, n.length, true), new IntegerContainer(0, true, 0, e, 0, e.length, true), end});
		byte[] spki = ASN1.derEncode(new ASN1Container[] {new SequenceContainer(0, true, 0), new SequenceContainer(0, true, 0),
				new OIDContainer(0, true, 0, "RSA", 4), new EncodedContainer(77824, true, 5, new byte[] {5, 0}, 0, 2), end,
				new BitStringContainer(0, true, 0, rsaPublicKey, 0, rsaPublicKey.length, rsaPublicKey.length * 8, false), end});
		assertArrayEquals(jdk.getEncoded(), spki);
		assertEquals("RSA", AlgorithmID.berDecodeAlgID(spki, 0, 4, new EncodedContainer(130816)));
	}

	@Test
	public void truncatedInputFails() {
		// 0x30 0x05 announces five content bytes but only two follow, so decoding must fail.
		assertThrows(ASN_Exception.class, () -> ASN1.berDecode(new byte[] {0x30, 0x05, 0x02, 0x01}, 0,
				new ASN1Container[] {new SequenceContainer(0), new IntegerContainer(0), new EndContainer()}));
	}
}
