// Stand-in for a CMP certificate authority (RFC 4210, CMP over HTTP, RFC 6712), a server this machine lacks.
// It answers the library's CMP client (CmpMessageBase over HttpTransport) on this machine: it checks the
// password-based MAC of each request with the shared secret, issues an X.509 certificate signed with its own
// RSA key for each certificate request (ir, cr, kur), keeps what it issued per transaction, and answers a
// certConf with pkiConf after checking the certificate hashes. The JDK does the cryptography.
package cmpca;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class CmpStandInCa {

    private static final String PBM_OID = "1.2.840.113533.7.66.13";
    private static final String SHA256_WITH_RSA = "1.2.840.113549.1.1.11";

    private final char[] sharedSecret;
    private final KeyPair caKey;
    private final byte[] caName;
    private final X509Certificate caCertificate;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, List<X509Certificate>> issued = new HashMap<String, List<X509Certificate>>();
    private final List<String> confirmed = new ArrayList<String>();
    private HttpServer server;

    /** A CA named "CN=<name>" with a new RSA key, accepting requests MACed with the shared secret. */
    public CmpStandInCa(String name, char[] sharedSecret) throws Exception {
        this.sharedSecret = sharedSecret.clone();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, random);
        this.caKey = generator.generateKeyPair();
        this.caName = name(name);
        this.caCertificate = issue(caName, caKey.getPublic().getEncoded());
    }

    /** Starts serving on a free port of this machine and returns the URL of the CMP endpoint. */
    public synchronized URL start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cmp", exchange -> handle(exchange));
        server.start();
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/cmp");
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public X509Certificate getCaCertificate() {
        return caCertificate;
    }

    /** Returns the certificates issued in the transaction whose ID is given (hex). */
    public synchronized List<X509Certificate> getIssued(String transactionIdHex) {
        return issued.get(transactionIdHex);
    }

    /** Tells whether the certificates of the transaction were confirmed with a matching certConf. */
    public synchronized boolean isConfirmed(String transactionIdHex) {
        return confirmed.contains(transactionIdHex);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        try {
            reply = answer(readAll(exchange.getRequestBody()));
        } catch (Exception e) {
            reply = null;
        }
        if (reply == null) {
            exchange.sendResponseHeaders(400, -1);
        } else {
            exchange.getResponseHeaders().add("Content-Type", "application/pkixcmp");
            exchange.sendResponseHeaders(200, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        }
        exchange.close();
    }

    /** Answers one PKIMessage. */
    synchronized byte[] answer(byte[] request) throws Exception {
        List<byte[]> message = children(request);
        byte[] header = message.get(0);
        byte[] body = message.get(1);
        byte[] protection = null;
        for (int i = 2; i < message.size(); i++) {
            if ((message.get(i)[0] & 0xff) == 0xa0) {
                protection = content(message.get(i));
            }
        }
        Map<Integer, byte[]> fields = headerFields(header);
        byte[] protectionAlg = fields.get(1);
        byte[] transactionId = fields.containsKey(4) ? content(fields.get(4)) : new byte[0];
        byte[] senderNonce = fields.containsKey(5) ? content(fields.get(5)) : null;
        byte[] sender = children(header).get(1);
        String transaction = hex(transactionId);

        byte[] replyBody;
        if (protectionAlg != null && protection != null
                && !Arrays.equals(protectionValue(protectionAlg, seq(header, body)), bits(protection))) {
            replyBody = error("Message protection check failed.");
        } else {
            int type = body[0] & 0x1f;
            if (type == 0 || type == 2 || type == 7) {
                replyBody = certRep(type + 1, transaction, content(body));
            } else if (type == 24) {
                replyBody = confirm(transaction, content(body));
            } else {
                replyBody = error("Unsupported message type " + type);
            }
        }
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        h.write(tlv(0x02, new byte[] {2}));
        h.write(tlv(0xa4, caName));
        h.write(sender);
        h.write(tlv(0xa0, tlv(0x18, time(new Date()).getBytes(StandardCharsets.US_ASCII))));
        if (protectionAlg != null) {
            h.write(tlv(0xa1, protectionAlg));
        }
        h.write(tlv(0xa4, tlv(0x04, transactionId)));
        h.write(tlv(0xa5, tlv(0x04, nonce)));
        if (senderNonce != null) {
            h.write(tlv(0xa6, tlv(0x04, senderNonce)));
        }
        byte[] replyHeader = tlv(0x30, h.toByteArray());
        if (protectionAlg == null) {
            return seq(replyHeader, replyBody);
        }
        byte[] mac = protectionValue(protectionAlg, seq(replyHeader, replyBody));
        byte[] bitString = new byte[mac.length + 1];
        System.arraycopy(mac, 0, bitString, 1, mac.length);
        return seq(replyHeader, replyBody, tlv(0xa0, tlv(0x03, bitString)));
    }

    /** Issues one certificate per CertReqMsg and returns the ip, cp or kup body. */
    private byte[] certRep(int replyType, String transaction, byte[] certReqMessages) throws Exception {
        ByteArrayOutputStream responses = new ByteArrayOutputStream();
        List<X509Certificate> certificates = new ArrayList<X509Certificate>();
        // The popo field of each CertReqMsg is never read, so no proof of possession is demanded,
        // unlike RFC 4210, which requires it before issuing.
        for (byte[] certReqMsg : children(certReqMessages)) {
            List<byte[]> certRequest = children(children(certReqMsg).get(0));
            byte[] certReqId = certRequest.get(0);
            byte[] subject = null;
            byte[] publicKey = null;
            for (byte[] field : children(certRequest.get(1))) {
                if ((field[0] & 0xff) == 0xa5) {
                    subject = content(field);
                } else if ((field[0] & 0xff) == 0xa6) {
                    publicKey = tlv(0x30, content(field));
                }
            }
            byte[] response;
            if (subject == null || publicKey == null) {
                response = seq(certReqId, status(2, "The template needs a subject and a public key."));
            } else {
                X509Certificate certificate = issue(subject, publicKey);
                certificates.add(certificate);
                response = seq(certReqId, status(0, null), seq(tlv(0xa0, certificate.getEncoded())));
            }
            responses.write(response);
        }
        issued.put(transaction, certificates);
        return tlv(0xa0 | replyType, seq(tlv(0xa1, tlv(0x30, caCertificate.getEncoded())),
                tlv(0x30, responses.toByteArray())));
    }

    /** Checks each CertStatus hash against the certificates issued in the transaction. */
    private byte[] confirm(String transaction, byte[] certConfirmContent) throws Exception {
        List<X509Certificate> certificates = issued.get(transaction);
        if (certificates == null) {
            return error("No certificates were issued in this transaction.");
        }
        // Only certHash is compared, and a certConf that rejects a certificate still gets pkiConf.
        // The certReqId and statusInfo that RFC 4210 carries in each CertStatus are ignored.
        for (byte[] certStatus : children(certConfirmContent)) {
            byte[] hash = content(children(certStatus).get(0));
            boolean matched = false;
            for (X509Certificate certificate : certificates) {
                matched |= Arrays.equals(hash, MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
            }
            if (!matched) {
                return error("Certificate hash in certConf did not match.");
            }
        }
        confirmed.add(transaction);
        return tlv(0xb3, new byte[] {0x05, 0x00});
    }

    private byte[] error(String text) throws IOException {
        return tlv(0xb7, seq(status(2, text)));
    }

    private static byte[] status(int status, String text) throws IOException {
        if (text == null) {
            return seq(tlv(0x02, new byte[] {(byte) status}));
        }
        return seq(tlv(0x02, new byte[] {(byte) status}), seq(tlv(0x0c, text.getBytes(StandardCharsets.UTF_8))));
    }

    /** RFC 4210 5.1.3.1: basekey = OWF(secret || salt) iterated, then the MAC of the protected part. */
    private byte[] protectionValue(byte[] algorithmIdentifier, byte[] protectedPart) throws Exception {
        List<byte[]> algorithm = children(algorithmIdentifier);
        // Only password-based MAC is accepted here, whereas RFC 4210 also defines signature
        // protection; a signed request throws, and handle turns that into HTTP 400 with no body.
        if (!PBM_OID.equals(oid(algorithm.get(0)))) {
            throw new IllegalArgumentException("Only password-based MAC protection is supported.");
        }
        List<byte[]> params = children(algorithm.get(1));
        byte[] salt = content(params.get(0));
        // Only the salt and iteration count of the PBMParameter are read: the owf and mac
        // algorithms it names are ignored, and SHA-1 with HMAC-SHA1 is always used, whereas RFC
        // 4210 applies the algorithms the parameter names.
        int iterations = new BigInteger(content(params.get(2))).intValue();
        MessageDigest owf = MessageDigest.getInstance("SHA-1");
        byte[] secret = new String(sharedSecret).getBytes(StandardCharsets.UTF_8);
        owf.update(secret);
        owf.update(salt);
        byte[] key = owf.digest();
        for (int i = 1; i < iterations; i++) {
            key = owf.digest(key);
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(protectedPart);
    }

    /** Builds and signs a version 3 certificate for the name and SubjectPublicKeyInfo given. */
    private X509Certificate issue(byte[] subject, byte[] subjectPublicKeyInfo) throws Exception {
        byte[] serial = new byte[8];
        random.nextBytes(serial);
        serial[0] &= 0x7f;
        Date now = new Date();
        byte[] algorithm = seq(tlv(0x06, oidBytes(SHA256_WITH_RSA)), new byte[] {0x05, 0x00});
        byte[] tbs = seq(tlv(0xa0, tlv(0x02, new byte[] {2})), tlv(0x02, serial), algorithm, caName,
                seq(tlv(0x17, utc(new Date(now.getTime() - 60000L))), tlv(0x17, utc(new Date(now.getTime() + 365L * 86400000L)))),
                subject, subjectPublicKeyInfo);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(caKey.getPrivate());
        signer.update(tbs);
        byte[] signature = signer.sign();
        byte[] bitString = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bitString, 1, signature.length);
        byte[] certificate = seq(tbs, algorithm, tlv(0x03, bitString));
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(certificate));
    }

    private static Map<Integer, byte[]> headerFields(byte[] header) {
        Map<Integer, byte[]> fields = new HashMap<Integer, byte[]>();
        for (byte[] field : children(header)) {
            int tag = field[0] & 0xff;
            if ((tag & 0xe0) == 0xa0) {
                fields.put(tag & 0x1f, content(field));
            }
        }
        return fields;
    }

    private static byte[] name(String commonName) throws IOException {
        byte[] attribute = seq(tlv(0x06, oidBytes("2.5.4.3")), tlv(0x0c, commonName.getBytes(StandardCharsets.UTF_8)));
        return seq(tlv(0x31, attribute));
    }

    private static String time(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static byte[] utc(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date).getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] bits(byte[] bitString) {
        return Arrays.copyOfRange(content(bitString), 1, content(bitString).length);
    }

    private static String oid(byte[] element) {
        byte[] c = content(element);
        StringBuilder s = new StringBuilder();
        long value = 0;
        for (int i = 0; i < c.length; i++) {
            value = (value << 7) | (c[i] & 0x7f);
            if ((c[i] & 0x80) == 0) {
                if (s.length() == 0) {
                    long first = Math.min(value / 40, 2);
                    s.append(first).append('.').append(value - first * 40);
                } else {
                    s.append('.').append(value);
                }
                value = 0;
            }
        }
        return s.toString();
    }

    private static byte[] oidBytes(String dotted) {
        String[] arcs = dotted.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long[] values = new long[arcs.length - 1];
        values[0] = Long.parseLong(arcs[0]) * 40 + Long.parseLong(arcs[1]);
        for (int i = 2; i < arcs.length; i++) {
            values[i - 1] = Long.parseLong(arcs[i]);
        }
        for (long v : values) {
            int n = 1;
            while ((v >>> (7 * n)) != 0) {
                n++;
            }
            for (int i = n - 1; i >= 0; i--) {
                out.write((int) ((v >>> (7 * i)) & 0x7f) | (i > 0 ? 0x80 : 0));
            }
        }
        return out.toByteArray();
    }

    private static byte[] seq(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        return tlv(0x30, out.toByteArray());
    }

    private static byte[] tlv(int tag, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = content.length;
        if (length < 0x80) {
            out.write(length);
        } else {
            int n = length > 0xffffff ? 4 : length > 0xffff ? 3 : length > 0xff ? 2 : 1;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) {
                out.write(length >>> (8 * i));
            }
        }
        out.write(content, 0, length);
        return out.toByteArray();
    }

    /** The elements inside one DER element (definite lengths only, as DER has). */
    private static List<byte[]> children(byte[] element) {
        List<byte[]> list = new ArrayList<byte[]>();
        int offset = headerLength(element, 0);
        while (offset < element.length) {
            int next = offset + headerLength(element, offset) + contentLength(element, offset);
            list.add(Arrays.copyOfRange(element, offset, next));
            offset = next;
        }
        return list;
    }

    private static byte[] content(byte[] element) {
        int h = headerLength(element, 0);
        return Arrays.copyOfRange(element, h, h + contentLength(element, 0));
    }

    private static int headerLength(byte[] der, int offset) {
        int b = der[offset + 1] & 0xff;
        return b < 0x80 ? 2 : 2 + (b & 0x7f);
    }

    private static int contentLength(byte[] der, int offset) {
        int b = der[offset + 1] & 0xff;
        if (b < 0x80) {
            return b;
        }
        int length = 0;
        for (int i = 0; i < (b & 0x7f); i++) {
            length = (length << 8) | (der[offset + 2 + i] & 0xff);
        }
        return length;
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02x", b & 0xff));
        }
        return s.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
