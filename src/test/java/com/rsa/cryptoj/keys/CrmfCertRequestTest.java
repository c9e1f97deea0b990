package com.rsa.cryptoj.keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;

import javax.security.auth.x500.X500Principal;

import org.junit.Test;

import com.rsa.jsafe.cert.crmf.CRMFParameterSpec;
import com.rsa.jsafe.cert.crmf.CRMFProofGenerationParams;
import com.rsa.jsafe.cert.crmf.CertTemplateSpec;
import com.rsa.jsafe.cert.crmf.POPSigningKeySpec;

/** CRMF certificate requests read back from their own encoding, their proof of possession checked. */
public class CrmfCertRequestTest {

	static {
		if (Security.getProvider("JsafeJCE") == null) {
			Security.addProvider(com.rsa.fips.ProviderLocator.createProvider());
		}
	}

	private final SecurityContext context = FipsContextHolder.getContext();

	private CrmfCertRequest readBack(KeyPair keys, X500Principal subject, POPSigningKeySpec pop, char[] secret) throws Exception {
		CertTemplateSpec template = new CertTemplateSpec();
		template.setSubject(subject);
		template.setPublicKey(keys.getPublic());
		CrmfCertRequest request = new CrmfCertRequest(context, new CRMFParameterSpec(BigInteger.valueOf(5), template, pop, null, null),
				new CRMFProofGenerationParams(keys.getPrivate(), secret, null));
		CrmfCertRequest read = new CrmfCertRequest(context, ByteBuffer.wrap(request.getEncoded()));
		assertEquals(BigInteger.valueOf(5), read.getCertReqId());
		assertEquals(keys.getPublic(), read.getSubjectPublicKey());
		return read;
	}

	@Test
	public void requestIsReadBackAndItsProofOfPossessionVerifies() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		KeyPair keys = generator.generateKeyPair();
		X500Principal subject = new X500Principal("CN=Meter 4471,O=Test");
		CrmfCertRequest signed = readBack(keys, subject, new POPSigningKeySpec("SHA256withECDSA"), null);
		assertEquals(subject, signed.getSubject());
		signed.validateRequest();

		// With no subject the proof of possession carries a MAC over the public key.
		assertNull(readBack(keys, null, new POPSigningKeySpec("SHA256withECDSA", "PBMHmacSHA1", null, 1000),
				"Onsen-Key-19".toCharArray()).getSubject());
	}
}
