/*
 * Stand-in for an OCSP responder (RFC 6960): the library's OCSP revocation checking needs one,
 * and this machine has none. It answers OCSP requests over HTTP on this machine for the
 * certificates of one issuing CA, with a response signed by the key it is given; certificates
 * marked with revoke() are reported revoked, others of that issuer good, others unknown.
 * The responder URL (start()) is the setting that points a client at it.
 */
package standin.pki;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class OcspResponder {
    private static final String OCSP_BASIC = "1.3.6.1.5.5.7.48.1.1";
    private static final String OCSP_NONCE = "1.3.6.1.5.5.7.48.1.2";

    private final X509Certificate issuer;
    private final PrivateKey signerKey;
    private final X509Certificate signerCert;
    private final Map<BigInteger, Object[]> revoked = new ConcurrentHashMap<BigInteger, Object[]>();
    private HttpServer server;

    /**
     * @param issuer the CA whose certificates this responder answers for
     * @param signerKey the key that signs responses (the CA's, or a delegated responder's)
     * @param signerCert the certificate of signerKey, sent with each response
     */
    public OcspResponder(X509Certificate issuer, PrivateKey signerKey, X509Certificate signerCert) {
        this.issuer = issuer;
        this.signerKey = signerKey;
        this.signerCert = signerCert;
    }

    /** Marks a serial number of the issuer revoked at the given time with a CRLReason code. */
    public void revoke(BigInteger serial, Date when, int reason) {
        revoked.put(serial, new Object[] {when, Integer.valueOf(reason)});
    }

    /** Starts answering on this machine; returns the responder URL. */
    public synchronized URL start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return new URL("http", server.getAddress().getHostString(), server.getAddress().getPort(), "/ocsp");
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] request;
        if ("POST".equals(exchange.getRequestMethod())) {
            request = readAll(exchange.getRequestBody());
        } else {
            // GET carries the request base64-encoded as the last path segment (RFC 6960 A.1)
            String path = exchange.getRequestURI().getRawPath();
            request = Base64.getDecoder().decode(URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8"));
        }
        byte[] response;
        try {
            response = respond(request);
        } catch (Exception e) {
            response = Ber.seq(Ber.enumerated(1)); // malformedRequest
        }
        exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
        exchange.sendResponseHeaders(200, response.length);
        OutputStream out = exchange.getResponseBody();
        out.write(response);
        out.close();
    }

    private byte[] respond(byte[] request) throws Exception {
        List<Ber> tbsRequest = Ber.parse(request).children().get(0).children();
        ByteArrayOutputStream singles = new ByteArrayOutputStream();
        byte[] nonceExtension = null;
        Date now = new Date();
        for (Ber field : tbsRequest) {
            if (field.tag == 0x30) { // requestList
                for (Ber req : field.children()) {
                    Ber certId = req.children().get(0);
                    singles.write(singleResponse(certId, now));
                }
            } else if (field.tag == 0xa2) { // requestExtensions: echo the nonce
                for (Ber ext : field.children().get(0).children()) {
                    if (Arrays.equals(ext.children().get(0).encoded, Ber.oid(OCSP_NONCE))) {
                        nonceExtension = ext.encoded;
                    }
                }
            }
        }
        byte[] responderId = Ber.tlv(0xa1, signerCert.getSubjectX500Principal().getEncoded());
        byte[] responseData = Ber.seq(responderId, Ber.generalizedTime(now), Ber.seq(singles.toByteArray()),
            nonceExtension == null ? null : Ber.tlv(0xa1, Ber.seq(nonceExtension)));
        boolean ec = "EC".equals(signerKey.getAlgorithm());
        Signature signer = Signature.getInstance(ec ? "SHA256withECDSA" : "SHA256withRSA");
        signer.initSign(signerKey);
        signer.update(responseData);
        byte[] sigAlg = ec ? Ber.seq(Ber.oid("1.2.840.10045.4.3.2"))
            : Ber.seq(Ber.oid("1.2.840.113549.1.1.11"), Ber.tlv(0x05));
        byte[] basic = Ber.seq(responseData, sigAlg, Ber.bitString(signer.sign()),
            Ber.tlv(0xa0, Ber.seq(signerCert.getEncoded())));
        byte[] responseBytes = Ber.seq(Ber.oid(OCSP_BASIC), Ber.octets(basic));
        return Ber.seq(Ber.enumerated(0), Ber.tlv(0xa0, responseBytes));
    }

    private byte[] singleResponse(Ber certId, Date now) throws Exception {
        List<Ber> parts = certId.children();
        byte[] hashAlgOid = parts.get(0).children().get(0).content;
        String hashName = Arrays.equals(hashAlgOid, Ber.parse(Ber.oid("1.3.14.3.2.26")).content) ? "SHA-1"
            : Arrays.equals(hashAlgOid, Ber.parse(Ber.oid("2.16.840.1.101.3.4.2.1")).content) ? "SHA-256" : null;
        boolean ours = false;
        if (hashName != null) {
            MessageDigest md = MessageDigest.getInstance(hashName);
            byte[] nameHash = md.digest(issuer.getSubjectX500Principal().getEncoded());
            List<Ber> spki = Ber.parse(issuer.getPublicKey().getEncoded()).children();
            byte[] bits = spki.get(1).content;
            byte[] keyHash = md.digest(Arrays.copyOfRange(bits, 1, bits.length));
            ours = Arrays.equals(nameHash, parts.get(1).content) && Arrays.equals(keyHash, parts.get(2).content);
        }
        byte[] status;
        Object[] revocation = ours ? revoked.get(parts.get(3).integer()) : null;
        if (!ours) {
            status = Ber.tlv(0x82); // unknown
        } else if (revocation == null) {
            status = Ber.tlv(0x80); // good
        } else {
            status = Ber.tlv(0xa1, Ber.generalizedTime((Date) revocation[0]),
                Ber.tlv(0xa0, Ber.enumerated(((Integer) revocation[1]).intValue())));
        }
        Date next = new Date(now.getTime() + 3600 * 1000L);
        return Ber.seq(certId.encoded, status, Ber.generalizedTime(new Date(now.getTime() - 60 * 1000L)),
            Ber.tlv(0xa0, Ber.generalizedTime(next)));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
