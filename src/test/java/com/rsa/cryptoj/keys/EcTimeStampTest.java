/*
 * Generates a P-256 EC key pair through JsafeJCE, has TestCerts issue a certificate for its public
 * key signed with the key from TestCerts.rsa(), and puts that certificate alone in a Collection
 * CertStore. For each of two serials, CmsUtilTest signs a time-stamp info with the EC key and then
 * verifies the token against that store. The content that verification recovers is decoded again,
 * and the serial read from it must be the one that was signed.
 */
package com.rsa.cryptoj.keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

import com.rsa.jsafe.cms.ContentType;
import com.rsa.jsafe.cms.TimeStampTokenDecoder;

/** A time-stamp authority with a JsafeJCE P-256 key signs one token after another (SHA256withECDSA). */
public class EcTimeStampTest {

	@Test
	public void ecKeySignsTimeStampsInTurn() throws Exception {
		CmsUtilTest cms = new CmsUtilTest();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "JsafeJCE");
		generator.initialize(256);
		KeyPair keys = generator.generateKeyPair();
		Date now = new Date();
		X509Certificate cert = TestCerts.cert("Time Stamping Unit 3", keys.getPublic(), "Stamp CA", TestCerts.rsa().getPrivate(),
				31, new Date(now.getTime() - TestCerts.DAY), new Date(now.getTime() + TestCerts.DAY), false);
		CertStore store = CertStore.getInstance("Collection", new CollectionCertStoreParameters(Collections.singletonList(cert)));
		// Two turns with one key pair and one CmsUtilTest show that the signer works again after
		// making a token. Each turn makes its own content stream, so the bytes of token 9001 never
		// reach the check of token 9002.
		for (long serial = 9001; serial <= 9002; serial++) {
			byte[] token = cms.sign(keys, cert, ContentType.TIMESTAMP_INFO, CmsUtilTest.tstInfo(BigInteger.valueOf(serial)));
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			assertTrue(cms.verify(token, store, content));
			// verify writes the signed content into content. Decoding those bytes as
			// TIMESTAMP_INFO and casting the result to TimeStampTokenDecoder gives the serial,
			// which must equal the loop's serial.
			assertEquals(BigInteger.valueOf(serial), ((TimeStampTokenDecoder) CmsUtil.createDecoder(new ByteArrayInputStream(
					content.toByteArray()), ContentType.TIMESTAMP_INFO, null, FipsContextHolder.getContext())).getTimeStampInfo()
					.getSerialNumber());
		}
	}
}
