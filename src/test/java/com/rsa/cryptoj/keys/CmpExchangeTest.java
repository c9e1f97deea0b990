package com.rsa.cryptoj.keys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Collections;
import java.util.HexFormat;

import javax.security.auth.x500.X500Principal;

import org.junit.Test;

import com.rsa.jsafe.cert.cmp.CMPException;
import com.rsa.jsafe.cert.cmp.CMPMessage;
import com.rsa.jsafe.cert.cmp.CertConfirmationMessageImpl;
import com.rsa.jsafe.cert.cmp.CertRequestMessage;
import com.rsa.jsafe.cert.cmp.CertResponseMessage;
import com.rsa.jsafe.cert.cmp.CertStatus;
import com.rsa.jsafe.cert.cmp.HttpCMPServerConfig;
import com.rsa.jsafe.cert.cmp.MACProtection;
import com.rsa.jsafe.cert.cmp.StatusInfo;
import com.rsa.jsafe.cert.cmp.TcpCMPServerConfig;
import com.rsa.jsafe.cert.crmf.CRMFParameterSpec;
import com.rsa.jsafe.cert.crmf.CRMFProofGenerationParams;
import com.rsa.jsafe.cert.crmf.CertTemplateSpec;
import com.rsa.jsafe.cert.crmf.POPSigningKeySpec;

import cmpca.CmpStandInCa;

/**
 * A CMP certificate request with password-based MAC protection, sent over HTTP to the stand-in CA, then confirmed; and the
 * TCP transport's polling (RFC 4210-style TCP messages).
 */
public class CmpExchangeTest {

	static {
		// Adds the provider only when none named JsafeJCE is registered, so several test classes
		// can load this block without adding it twice.
		if (Security.getProvider("JsafeJCE") == null) {
			Security.addProvider(com.rsa.fips.ProviderLocator.createProvider());
		}
	}

	private final SecurityContext context = FipsContextHolder.getContext();

	/**
	 * Builds a fresh certification-request handler for each call, with its MAC key taken from
	 * secret; the CA holds its own secret, so a different one here makes the exchange fail.
	 */
	private CmpExchange request(CertRequestMessage message, char[] secret) {
		CmpExchange exchange = MessageHandlerFactory.createHandler(context, CMPMessage.Type.CERTIFICATION_REQUEST);
		exchange.initialize(message, new MACProtection("PBMHmacSHA1", secret), null);
		return exchange;
	}

	@Test
	public void certificateIsIssuedAndConfirmedAndAWrongSecretIsRefused() throws Exception {
		char[] secret = "shared-secret".toCharArray();
		CmpStandInCa ca = new CmpStandInCa("Test CA", secret);
		HttpCMPServerConfig server = new HttpCMPServerConfig(ca.start(), null);
		try {
			KeyPair keys = TestCerts.rsa();
			CertTemplateSpec template = new CertTemplateSpec();
			template.setSubject(new X500Principal("CN=Device,O=Test"));
			template.setPublicKey(keys.getPublic());
			CrmfCertRequest crmf = new CrmfCertRequest(context, new CRMFParameterSpec(BigInteger.ZERO, template,
					new POPSigningKeySpec("SHA256withRSA"), null, null), new CRMFProofGenerationParams(keys.getPrivate(), null, null));
			byte[] transactionId = new byte[16];
			new SecureRandom().nextBytes(transactionId);
			// A dynamic proxy that answers only getRequests, getMessageType and getTransactionID;
			// every other method of the interface returns null.
			CertRequestMessage message = (CertRequestMessage) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] {CertRequestMessage.class}, (proxy, method, args) -> method.getName().equals("getRequests")
							? Collections.singletonList(crmf) : method.getName().equals("getMessageType")
							? CMPMessage.Type.CERTIFICATION_REQUEST : method.getName().equals("getTransactionID") ? transactionId : null);

			// The reply must be a CertResponseMessage, or the cast fails the test.
			CertResponseMessage response = (CertResponseMessage) request(message, secret).send(server);
			X509Certificate issued = response.getCertResponse().getCertificate();
			assertEquals(StatusInfo.Status.ACCEPTED, response.getCertResponse().getStatusInfo().getStatus());
			assertEquals(new X500Principal("CN=Device,O=Test"), issued.getSubjectX500Principal());
			// Equal moduli show that the certificate carries the public key that was requested.
			assertEquals(((RSAPublicKey) keys.getPublic()).getModulus(), ((RSAPublicKey) issued.getPublicKey()).getModulus());
			// verify throws when the certificate was not signed with the CA's key, which fails the
			// test.
			issued.verify(ca.getCaCertificate().getPublicKey());

			CmpExchange confirm = MessageHandlerFactory.createHandler(context, CMPMessage.Type.CERTIFICATE_CONFIRM);
			// The confirmation reuses the request's transaction ID and the response's sender
			// nonce, and reports the issued certificate as ACCEPTED.
			confirm.initialize(new CertConfirmationMessageImpl(CMPMessage.Type.CERTIFICATION_RESPONSE,
					Collections.singletonList(new CertStatus(issued, BigInteger.ZERO, new StatusInfo(StatusInfo.Status.ACCEPTED))),
					null, null, transactionId, response.getSenderNonce()), new MACProtection("PBMHmacSHA1", secret), null);
			assertEquals(CMPMessage.Type.CONFIRMATION, confirm.send(server).getMessageType());
			// The CA keys its confirmations by the hex form of the transaction ID.
			assertTrue(ca.isConfirmed(HexFormat.of().formatHex(transactionId)));

			// The same request under a different secret must make send throw CMPException.
			assertThrows(CMPException.class, () -> request(message, "wrong-secret".toCharArray()).send(server));
		} finally {
			// Stops the CA even when an assertion above has failed.
			ca.stop();
		}
	}

	@Test
	public void tcpPollReplyIsFollowedByThePollAndItsAnswerIsReturned() throws Exception {
		byte[] answer = "the CA's final PKI message".getBytes(StandardCharsets.US_ASCII);
		// Port 0 lets the system pick a free port, read back with getLocalPort; the socket listens
		// on loopback only, with a backlog of 1.
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Frames are a four byte length, then version 10, one message, the type and the body.
			Thread server = new Thread(() -> {
				try (Socket socket = listener.accept()) {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					OutputStream out = socket.getOutputStream();
					// Reads the four-byte length, then the whole request frame, whose content is
					// not checked; the pollRep written next has length 11, which is 3 header bytes
					// plus two four-byte fields.
					in.readFully(new byte[in.readInt()]);
					// pollRep: reference number 7, poll again after 0 seconds.
					out.write(HexFormat.of().parseHex("0000000b0a0101" + "00000007" + "00000000"));
					// A second frame must arrive, which shows the client followed the poll reply
					// with a poll; its content is not checked either.
					in.readFully(new byte[in.readInt()]);
					// Final frame for an n-byte answer: 7 + n bytes in all, made of a length field
					// of 3 + n, the header 10, 1, 5 and the answer; here n is 26, so the length is
					// 29 and the buffer 33.
					out.write(ByteBuffer.allocate(7 + answer.length).putInt(3 + answer.length).put(new byte[] {10, 1, 5}).put(answer).array());
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
			server.start();
			// process sends the request, reads the poll reply, polls again after the zero delay
			// and returns the body of the final frame.
			byte[] received = new TcpTransport(new TcpCMPServerConfig("127.0.0.1", listener.getLocalPort()))
					.process("a certification request".getBytes(StandardCharsets.US_ASCII));
			// Waits for the server thread, so both of its frames have been exchanged before the
			// result is compared.
			server.join();
			assertArrayEquals(answer, received);
		}
	}
}
