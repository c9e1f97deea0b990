/*
 * Assembles DER for X.509 certificates and CRLs by hand, signs the to-be-signed part with the JDK,
 * and parses the result back through the JDK's certificate factory, so malformed output fails when
 * it is created. All structure comes from tlv, which writes tag, length and content, and from seq,
 * which wraps parts in a SEQUENCE; oid, integer, time and name encode the values placed inside.
 * One algorithm identifier serves both inside each tbs and in the outer structure, since the two
 * must match.
 */
package com.rsa.cryptoj.keys;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** Test certificates and CRLs: a tiny DER writer, signed SHA256withRSA by the JDK (the library has no certificate builder). */
public final class TestCerts {

	public static final long DAY = 86400000L;
	/**
	 * The algorithm identifier SEQUENCE with NULL parameters, which are tag 5 with length 0.
	 */
	private static final byte[] SHA256_WITH_RSA = seq(oid("1.2.840.113549.1.1.11"), new byte[] {5, 0});

	private TestCerts() {
	}

	public static KeyPair rsa() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/**
	 * A version 3 certificate "CN=subject,O=Test" issued by "CN=issuer,O=Test"; a CA gets basicConstraints and keyUsage,
	 * followed by the given DER-encoded Extensions.
	 */
	public static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey issuerKey, long serial,
			Date notBefore, Date notAfter, boolean ca, byte[]... extra) throws Exception {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		if (ca) {
			// basicConstraints is marked critical with BOOLEAN TRUE (01 01 ff), and its value is a
			// SEQUENCE with cA TRUE, wrapped in an OCTET STRING.
			all.write(seq(oid("2.5.29.19"), new byte[] {1, 1, -1}, tlv(4, seq(new byte[] {1, 1, -1}))));
			all.write(seq(oid("2.5.29.15"), new byte[] {1, 1, -1}, tlv(4, new byte[] {3, 2, 1, 6})));
		}
		for (byte[] extension : extra) {
			all.write(extension);
		}
		// With no extensions the [3] field is left out entirely, because an empty extensions
		// SEQUENCE is not allowed.
		byte[] extensions = all.size() == 0 ? new byte[0] : tlv(0xa3, tlv(0x30, all.toByteArray()));
		// Version [0] holds INTEGER 2, which means v3; key.getEncoded supplies the key's
		// SubjectPublicKeyInfo DER.
		byte[] tbs = seq(tlv(0xa0, integer(2)), integer(serial), SHA256_WITH_RSA, name(issuer),
				seq(time(notBefore), time(notAfter)), name(subject), key.getEncoded(), extensions);
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(signed(tbs, issuerKey)));
	}

	/** A version 2 CRL of the issuer listing the serials as revoked a day ago, next update in a day. */
	public static X509CRL crl(String issuer, PrivateKey issuerKey, long... revoked) throws Exception {
		Date now = new Date();
		ByteArrayOutputStream entries = new ByteArrayOutputStream();
		for (long serial : revoked) {
			entries.write(seq(integer(serial), time(new Date(now.getTime() - DAY))));
		}
		// INTEGER 1 marks a v2 CRL; with no serials, revokedCertificates is omitted rather than
		// written empty.
		byte[] tbs = seq(integer(1), SHA256_WITH_RSA, name(issuer), time(new Date(now.getTime() - DAY)),
				time(new Date(now.getTime() + DAY)), revoked.length == 0 ? new byte[0] : tlv(0x30, entries.toByteArray()));
		return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(signed(tbs, issuerKey)));
	}

	private static byte[] signed(byte[] tbs, PrivateKey key) throws Exception {
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(key);
		signer.update(tbs);
		byte[] signature = signer.sign();
		// A BIT STRING begins with its count of unused bits, here zero, so the signature bytes
		// move one place along.
		byte[] bits = new byte[signature.length + 1];
		System.arraycopy(signature, 0, bits, 1, signature.length);
		return seq(tbs, SHA256_WITH_RSA, tlv(3, bits));
	}

	private static byte[] name(String cn) {
		return seq(tlv(0x31, seq(oid("2.5.4.10"), tlv(0x0c, "Test".getBytes(StandardCharsets.UTF_8)))),
				tlv(0x31, seq(oid("2.5.4.3"), tlv(0x0c, cn.getBytes(StandardCharsets.UTF_8)))));
	}

	private static byte[] time(Date date) {
		// UTCTime uses a two-digit year; formatting in UTC keeps the instant from shifting with
		// the JVM's time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return tlv(0x17, format.format(date).getBytes(StandardCharsets.US_ASCII));
	}

	private static byte[] integer(long value) {
		// toByteArray gives minimal two's complement, so a positive value with the top bit set
		// keeps a leading zero byte: 128 becomes 02 02 00 80.
		return tlv(2, BigInteger.valueOf(value).toByteArray());
	}

	private static byte[] oid(String dotted) {
		String[] arcs = dotted.split("\\.");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 1; i < arcs.length; i++) {
			// The first two arcs share one value, 40 times the first plus the second, so "1.2.840"
			// starts with 42.
			long v = i == 1 ? Long.parseLong(arcs[0]) * 40 + Long.parseLong(arcs[1]) : Long.parseLong(arcs[i]);
			int n = 1;
			// n counts the 7-bit groups; 840 needs two and is written 0x86 0x48, with the 0x80
			// continuation bit on every group except the last.
			while ((v >>> (7 * n)) != 0) {
				n++;
			}
			for (int k = n - 1; k >= 0; k--) {
				out.write((int) ((v >>> (7 * k)) & 0x7f) | (k > 0 ? 0x80 : 0));
			}
		}
		return tlv(6, out.toByteArray());
	}

	private static byte[] seq(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return tlv(0x30, out.toByteArray());
	}

	private static byte[] tlv(int tag, byte[] content) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		// Lengths under 128 take one byte. Longer ones write 0x80 plus the number of length bytes,
		// then the length big-endian, so 300 becomes 82 01 2c. n is at most 3.
		int n = content.length < 0x80 ? 0 : content.length <= 0xff ? 1 : content.length <= 0xffff ? 2 : 3;
		out.write(n == 0 ? content.length : 0x80 | n);
		for (int i = n - 1; i >= 0; i--) {
			out.write(content.length >>> (8 * i));
		}
		out.write(content, 0, content.length);
		return out.toByteArray();
	}
}
