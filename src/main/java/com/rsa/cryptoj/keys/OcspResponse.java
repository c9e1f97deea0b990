/*
 * Parses a DER OCSP response in the constructor and then answers checks about it. Parsing accepts
 * only a successful status carrying a basic response. It records the responder identity (either a
 * name or a key hash), each single response, the nonce extension, the signature algorithm and
 * value, the exact bytes of the signed ResponseData, and any embedded certificates. On the first
 * failure it stores an error message and leaves parsed false. Callers must therefore check isValid
 * before using verifySignature, matchesResponder, matchesNonce or the lookups, which read that
 * state.
 */
package com.rsa.cryptoj.keys;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.x500.X500Principal;

@SuppressWarnings("boxing")
public class OcspResponse
{
    /**
     * Set when the ResponderID is byName. After a successful parse, exactly one of this field and
     * responderKeyHash is non-null.
     */
    private X500Principal responderName;
    private final SecurityContext context;
    private final List trustedCerts;
    private final List certificates = new ArrayList();
    private final List singleResponses = new ArrayList();
    /**
     * True only when the constructor completed every step without error.
     */
    private boolean parsed;
    private String errorMessage;
    /**
     * Holds only the value of the nonce extension, or null when the response has no extensions or
     * no nonce.
     */
    private byte[] responseExtensions;
    private AlgorithmIdentifier signatureAlgorithm;
    private byte[] signature;
    private byte[] responderKeyHash;
    /**
     * These are the ResponseData bytes exactly as received, which is what the signature covers.
     * Re-encoding the decoded value could produce different bytes.
     */
    private byte[] tbsResponseData;


    public OcspResponse(SecurityContext context, List trustedCerts, byte[] response)
    {
        this.context = context;
        this.trustedCerts = trustedCerts;

        try
        {
            Asn1Value valueNode = Asn1Util.decode("OCSPResponse", response, 0);

            int statusCode = ((EnumeratedValue)valueNode.withName("responseStatus")).getValue();

            if (statusCode == 0) // successful
            {
                // responseBytes is optional, and a successful status without it carries no
                // certificate status.
                Asn1Value responseBytes = valueNode.withName("responseBytes");
                if (responseBytes == null)
                {
                    errorMessage = "OCSP response did not not contain status information.";
                    return;
                }

                Asn1Value responseType = responseBytes.withName("responseType");
                // Only the basic response type is accepted.
                if (!responseType.equals(ObjectIdentifier.OCSP_BASIC.toAsn1Value()))
                {
                    errorMessage = "Only basic OCSP responders are supported";
                    return;
                }
                // A buffer over the response octet string is decoded once as BasicOCSPResponse,
                // then walked again by hand to extract raw bytes.
                ByteBuffer responseBuffer = ((Asn1OctetString) responseBytes.withName("response")).asByteBuffer();

                Asn1Value basicResponseValue = Asn1Util.decodeBuffer("BasicOCSPResponse", responseBuffer);

                Asn1Value responseDataValue = basicResponseValue.withName("tbsResponseData");
                // ResponseData is parsed before the signature is read, so a bad version, an
                // unsupported hash or bad extensions stops here with its own message.
                if (!parseResponseData(responseDataValue))
                {
                    return;
                }

                signatureAlgorithm = new AlgorithmIdentifier(basicResponseValue.withName("signatureAlgorithm"));
                signature = ((Asn1BitString) basicResponseValue.withName("signature")).getBytes();

                Asn1Value extraCerts = basicResponseValue.withName("certs");
                // The decoded certificate count bounds the manual walk over the certificate bytes
                // further down.
                int extraCertsCount = extraCerts == null ? 0 : extraCerts.size();

                // OCSP response data
                ((Buffer) responseBuffer).rewind();
                // Stepping inside the outer BasicOCSPResponse SEQUENCE leaves the buffer at
                // tbsResponseData.
                Asn1Util.skipHeader(responseBuffer);

                // Reads the whole tbsResponseData element, header included, as raw encoded bytes.
                tbsResponseData = ((AnyValue) Asn1Util.read(AnyTag.INSTANCE, responseBuffer)).getEncoded();

                // These two calls skip signatureAlgorithm and signature. Anything left afterwards
                // is the optional certs field.
                Asn1Util.nextElement(responseBuffer);
                Asn1Util.nextElement(responseBuffer);

                if (responseBuffer.remaining() > 0)
                {

                    // Skips the explicit [0] tag and then the SEQUENCE OF header, leaving the
                    // buffer at the first certificate.
                    Asn1Util.skipHeader(responseBuffer);
                    Asn1Util.skipHeader(responseBuffer);

                    int i = 0;
                    // Reads exactly the decoded number of certificates in order. For two
                    // certificates that means two nextElement calls, each parsed through the
                    // certificate cache.
                    while (i < extraCertsCount)
                    {
                        ByteBuffer certBuffer = Asn1Util.nextElement(responseBuffer);
                        try
                        {
                            certificates.add(CertificateParser.parseCached(context, trustedCerts, certBuffer));
                        }
                        catch (CertificateException e)
                        {
                            // A single unreadable certificate fails the whole response.
                            errorMessage = "Error reading certificates.";
                            return;
                        }
                        ++i;
                    }
                }
            }
            else
            {
                errorMessage = "OCSP response status was not successful (" + statusCode + ")";
                return;
            }
            parsed = true;
        }
        catch (Asn1Exception e)
        {
            // Any ASN.1 decoding failure at any stage gives this one generic message, and parsed
            // stays false.
            errorMessage = "Invalid OCSP response.";
        }
    }

    private boolean parseResponseData(Asn1Value responseDataValue)
    {
        Asn1Value version = responseDataValue.withName("version");
        // An absent version means the default (0). Any explicit non-zero version is rejected.
        if (version != null && ((Asn1Integer)version).intValue() != 0)
        {
            errorMessage = "Only OCSP version 1 is supported.";
            return false;
        }

        Asn1Value responderId = responseDataValue.withName("responderID");
        // ResponderID is a choice between byName [1] and byKey [2]. Tag number 1 selects the name
        // branch, and every other tag is read as a key hash.
        if (Asn1Util.tagNumber(responderId.getTagValue().getTag()) == 1)
        {
            // The ResponderID is re-encoded and its explicit [1] header stripped, leaving the DER
            // Name that X500Principal expects.
            ByteBuffer buf = ByteBuffer.wrap(Asn1Util.toByteArray(responderId));
            Asn1Util.skipHeader(buf);
            byte[] name = new byte[buf.remaining()];
            buf.get(name);
            responderName = new X500Principal(name);
        }
        else
        {
            responderKeyHash = ((Asn1OctetString)responderId).getOctets();
        }

        Asn1Value singleResponseList = responseDataValue.withName("responses");
        // Stops at the first single response that fails. Entries added before it stay in the list,
        // but parsed remains false.
        for (int i = 0; i < singleResponseList.size(); ++i)
        {
            if (!parseSingleResponse(singleResponseList.elementAt(i)))
            {
                return false;
            }
        }

        Asn1Value responseExts = responseDataValue.withName("responseExtensions");
        // Response extensions are read only after every single response has been accepted.
        parseExtensions(responseExts);

        return true;
    }

    private void parseExtensions(Asn1Value responseExts)
    {
        if (null == responseExts)
        {
            return;
        }
        CertExtensionInfo extensionInfo = new CertExtensionInfo(responseExts, 4);
        // Keeps whatever CertExtensionInfo returns for the nonce OID. matchesNonce later compares
        // it with a DER OCTET STRING wrapping of the expected nonce.
        byte[] nonceExt = extensionInfo.getExtensionValue(ObjectIdentifier.OCSP_NONCE.toString());
        responseExtensions = nonceExt;
    }

    private boolean parseSingleResponse(Asn1Value responseValue)
    {
        Asn1Value certStatus = responseValue.withName("certStatus");
        // CertStatus is a choice: good [0], revoked [1], unknown [2]. Its tag number picks the
        // constructor below.
        int certStatusTag = Asn1Util.tagNumber(certStatus.getTagValue().getTag());

        Date thisUpdate = ((Asn1GeneralizedTime)
                responseValue.withName("thisUpdate")).getDate();

        Date nextUpdate;
        // When nextUpdate is absent, it is derived as thisUpdate plus the configured interval.
        // With a one-hour interval, that is thisUpdate plus 3600000 ms. Every entry built here
        // therefore has a nextUpdate.
        if (responseValue.withName("nextUpdate") == null)
        {
            nextUpdate = new Date(thisUpdate.getTime() + OcspConfig.getNextUpdateIntervalMillis());
        }
        else
        {
            nextUpdate = ((Asn1GeneralizedTime)
                    responseValue.withName("nextUpdate")).getDate();
        }

        SingleResponse sr;

        if (certStatusTag == 1)
        {
            EnumeratedValue revocationReason = (EnumeratedValue)
                    certStatus.withName("revocationReason");

            int reason;
            // A revoked entry without a reason is given reason code 0.
            if (revocationReason == null)
            {
                reason = 0;
            }
            else
            {
                reason = revocationReason.getValue();
            }

            Date revocationTime = ((Asn1GeneralizedTime)
                    certStatus.withName("revocationTime")).getDate();

            sr = new SingleResponse(this,
                                    responseValue.withName("certID"),
                                    revocationTime, reason, thisUpdate, nextUpdate,
                                    responseValue.withName("singleExtensions"));
        }
        else
        {
            // Tag 2 is passed as unknown; any other non-1 tag is built with unknown false, which
            // gives good status.
            sr = new SingleResponse(this,
                                    responseValue.withName("certID"),
                                    thisUpdate,
                                    nextUpdate,
                                    certStatusTag == 2,
                                    responseValue.withName("singleExtensions"));
        }

        // A hash algorithm with an unrecognised OID rejects the response, because
        // findSingleResponse has to recompute CertIDs with that same algorithm.
        if (sr.getHashAlgorithm().getOid().isUnknown())
        {
            errorMessage = "OCSP response uses unsupported message digest algorithm.";
            return false;
        }

        singleResponses.add(sr);
        return true;
    }

    /**
     * For each entry, recomputes the subject's CertID using that entry's hash algorithm and the
     * issuer key, and compares the DER encodings. It returns the first match, or null if none
     * matches.
     */
    public SingleResponse findSingleResponse(X509Certificate subject, PublicKey publicKey) throws InvalidAlgorithmParameterException
    {
        for (Iterator it = singleResponses.iterator(); it.hasNext(); )
        {
            SingleResponse response = (SingleResponse) it.next();

            byte[] certId = OcspRequestEncoder.encodeCertId(context, trustedCerts, response.getHashAlgorithm().getName(), subject, publicKey);

            if (Arrays.equals(certId, response.certId))
            {
                return response;
            }
        }

        return null;
    }

    public X500Principal getResponderName()
    {
        return responderName;
    }

    /**
     * When the anchor has a certificate, it defers to matchesResponder. Otherwise a byName
     * responder must equal the anchor's subject, and a byKey responder must equal one of two key
     * hashes of the anchor's public key.
     */
    boolean matchesCertId(TrustAnchorContext ca)
    {
        if (ca.getTrustedCert() != null)
        {
            return matchesResponder(ca.getTrustedCert());
        }

        if (responderName != null)
        {
            return responderName.equals(ca.getSubjectPrincipal());
        }
        else
        {
            return Arrays.equals(this.responderKeyHash,
                                 OcspRequestEncoder.computeWrappedKeyHash(ca.getPublicKey(), false, context, trustedCerts))
                    || Arrays.equals(this.responderKeyHash,
                                     OcspRequestEncoder.computeKeyHash(ca.getPublicKey(), context, trustedCerts));
        }
    }


    /**
     * Call only after a successful parse, since signatureAlgorithm and tbsResponseData are set
     * only then. Any GeneralSecurityException, including an unknown algorithm or an unsuitable
     * key, returns false.
     */
    boolean verifySignature(PublicKey key)
    {
        byte[] data = tbsResponseData;
        String sigAlg = signatureAlgorithm.getName();
        boolean result;
        try
        {
            Signature verifier = ServiceFactory.createSignature(sigAlg, context, trustedCerts);
            verifier.initVerify(key);
            verifier.update(data);
            result = verifier.verify(signature);
        }
        catch (GeneralSecurityException e)
        {
            return false;
        }
        return result ? true : false;
    }

    /**
     * A byName responder is matched against the certificate's subject. A byKey responder is
     * matched if either of two key-hash computations over the certificate's key equals the stored
     * hash.
     */
    boolean matchesResponder(X509Certificate cert)
    {
        if (responderName != null)
        {
            return responderName.equals(cert.getSubjectX500Principal());
        }
        return Arrays.equals(responderKeyHash, OcspRequestEncoder.computeWrappedKeyHash(cert.getPublicKey(), false, context, trustedCerts))
                || Arrays.equals(responderKeyHash, OcspRequestEncoder.computeKeyHash(cert.getPublicKey(), context, trustedCerts));
    }

    /**
     * With no expected nonce the result is always true. With an expected nonce but none in the
     * response, it is false. Otherwise the stored value must equal the expected nonce wrapped as a
     * DER OCTET STRING: 16 nonce bytes become 04 10 followed by those bytes.
     */
    boolean matchesNonce(byte[] expectedNonce)
    {
        byte[] encoded;
        if (expectedNonce == null && responseExtensions == null)
        {
            return true;
        }
        if (expectedNonce == null)
        {
            return true;
        }
        if (responseExtensions == null)
        {
            return false;
        }
        encoded = Asn1Util.toByteArray(Asn1Util.createValue((AsnType) OctetStringType.OCTET_STRING, (Object) expectedNonce));
        return Arrays.equals(responseExtensions, encoded);
    }

    /**
     * Compares the given DER CertID bytes with each entry's stored encoding and returns the first
     * equal entry, or null.
     */
    public SingleResponse findByCertHash(byte[] certId)
    {
        for (Iterator it = singleResponses.iterator(); it.hasNext(); )
        {
            SingleResponse sr = (SingleResponse) it.next();
            if (Arrays.equals(certId, sr.certId))
            {
                return sr;
            }
        }
        return null;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    List getCertificates()
    {
        return certificates;
    }

    public boolean isValid()
    {
        return parsed;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

}
