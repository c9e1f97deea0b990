/*
 * Builds the DER encoding of an OCSP request for one certificate. The constructor computes the
 * CertID once. encode() then assembles the TBSRequest from an optional requestor name, a one-entry
 * request list, and either caller-supplied extensions or generated nonce and acceptable-responses
 * extensions. When the responder config enables signing, encode() also signs the encoded
 * TBSRequest. The nonce generated during encode is kept in a field, so getNonce is only meaningful
 * after encode has run.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jcp.OCSPResponderConfig;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OcspRequestBuilder
{
    private SecureRandom random;
    /**
     * This is filled only by generateNonce, which runs during encode when nonces are enabled and
     * no caller extensions were supplied.
     */
    private byte[] nonce;
    private final SecurityContext context;
    private final List certificates;
    private final OCSPResponderConfig config;
    private static final String SIGNING_ERROR_MESSAGE = "Error signing OCSP request.";
    private static final int NONCE_LENGTH = 16;
    /**
     * The CertID is built once at construction with the config's digest algorithm, and is shared
     * by the request list and encodeCertId.
     */
    private final Asn1Value certIdNode;
    /**
     * When non-null, these caller-supplied extensions replace the generated nonce and
     * acceptable-responses extensions entirely, so no nonce is recorded.
     */
    private Asn1Value extensions;

    public OcspRequestBuilder(SecurityContext context, List certificates, X509Certificate subject, PublicKey publicKey, OCSPResponderConfig grossConfig)
            throws InvalidAlgorithmParameterException
    {
        this.context = context;
        this.certificates = certificates;
        config = grossConfig;
        certIdNode = OcspRequestEncoder.createCertId(grossConfig.getDigestAlgorithm(), context, certificates, subject, publicKey);
    }

    public OcspRequestBuilder(SecurityContext context, List certificates, X509Certificate subject,
                              PublicKey publicKey, OCSPResponderConfig grossConfig, byte[] reqExts) throws InvalidAlgorithmParameterException
    {
        this(context, certificates, subject, publicKey, grossConfig);

        if (reqExts != null)
        {
            // The caller's DER Extensions are decoded and retagged as context [2], the
            // requestExtensions field of an OCSP TBSRequest.
            extensions = Asn1Util.decode("Extensions", reqExts, 0)
                    .withTag(Asn1Util.contextTag(2));
        }
    }

    /**
     * Returns null when signing is disabled, which leaves the optional signature out. Otherwise it
     * signs the exact DER bytes it is given and returns the algorithm identifier (the OID with
     * null parameters), the signature, and the extra certificates. Each kind of signing failure is
     * wrapped in CertPathValidatorException.
     */
    private Object[] signRequest(byte[] request) throws CertPathValidatorException
    {
        if (!config.isSigningEnabled())
        {
            return null;
        }
        else
        {
            byte[] signature;
            try
            {
                Signature sig = ServiceFactory.createSignature(config.getSigningAlgorithm(), context, certificates);
                sig.initSign(config.getSigningKey(), random);
                sig.update(request);
                signature = sig.sign();
            }
            catch (NoSuchAlgorithmException e)
            {
                throw new CertPathValidatorException(SIGNING_ERROR_MESSAGE, e);
            }
            catch (SignatureException e)
            {
                throw new CertPathValidatorException(SIGNING_ERROR_MESSAGE, e);
            }
            catch (InvalidKeyException e)
            {
                throw new CertPathValidatorException(SIGNING_ERROR_MESSAGE, e);
            }

            return new Object[]{new Object[]{AlgorithmMapper.signatureOid(config.getSigningAlgorithm()).toAsn1Value(), null},
                    signature,
                    encodeExtraCerts()};
        }
    }

    /**
     * Makes 16 fresh bytes on every call. It uses the random field when that is set, and the
     * context's SecureRandom otherwise. Each call replaces the previous nonce.
     */
    private void generateNonce()
    {
        nonce = new byte[NONCE_LENGTH];
        if (random == null)
        {
            RandomSource.getSecureRandom(context).nextBytes(nonce);
        }
        else
        {
            random.nextBytes(nonce);
        }
    }

    private Asn1Value buildTbsRequest()
    {
        // The element order is version (null, meaning the default), requestorName, requestList,
        // requestExtensions. The requestor name appears only when signing is enabled.
        return Asn1Util.create("TBSRequest", new Object[]{
                null,
                config.isSigningEnabled() ? new Object[]{buildRequestorName()} : null,
                buildRequestList(),
                this.extensions == null ? buildNonceExtension() : this.extensions});
    }

    /**
     * The requestor name is the subject of the first extra certificate, tagged [4] as a
     * directoryName. Signing therefore requires at least one extra certificate in the config.
     */
    private Asn1Value buildRequestorName()
    {
        return Asn1Util.decode("Name", ((X509Certificate) config.getExtraCerts()
                .get(0))
                .getSubjectX500Principal()
                .getEncoded(), 0)
                .withTag(Asn1Util.contextTag(4));
    }

    /**
     * When nonces are in use, a new nonce is generated here, so calling encode twice produces two
     * different nonces and getNonce returns the second.
     */
    private Object[] buildNonceExtension()
    {
        if (config.isNonceInUse())
        {
            generateNonce();
            return new Object[]{
                    OcspRequestEncoder.createNonceExtension(nonce),
                    OcspRequestEncoder.createAcceptableResponsesExtension()
            };
        }
        else
        {
            return new Object[]{OcspRequestEncoder.createAcceptableResponsesExtension()};
        }
    }

    /**
     * Builds a single Request that holds the precomputed CertID and no per-request extensions.
     */
    private Object[] buildRequestList()
    {
        return new Object[]{
                new Object[]{certIdNode, null}
        };
    }

    /**
     * Each extra certificate is re-decoded from its own DER encoding. If any one cannot be
     * encoded, the whole request fails.
     */
    private List encodeExtraCerts() throws CertPathValidatorException
    {
        List certsEnc = new ArrayList();
        for (Iterator certs = config.getExtraCerts().iterator(); certs.hasNext(); )
        {
            X509Certificate cert = (X509Certificate)certs.next();
            try
            {
                certsEnc.add(Asn1Util.decode("Certificate", cert.getEncoded(), 0));
            }
            catch (CertificateEncodingException e)
            {
                throw new CertPathValidatorException("Could not construct OCSP request: error including extra certificates.");
            }
        }

        return certsEnc;
    }

    /**
     * The TBSRequest is built first and its encoding is what gets signed, so the signature covers
     * exactly the bytes placed in the request. Building it also sets the nonce.
     */
    byte[] encode() throws CertPathValidatorException
    {
        Asn1Value tbsRequest = buildTbsRequest();

        return Asn1Util.encode(
                Asn1Util.create("OCSPRequest", new Object[]{tbsRequest, signRequest(Asn1Util.encode(tbsRequest))}));
    }

    /**
     * Returns the DER bytes of the CertID computed at construction.
     */
    byte[] encodeCertId()
    {
        return Asn1Util.toByteArray(certIdNode);
    }

    /**
     * Returns null until encode has generated a nonce, and stays null when nonces are off or
     * caller extensions were supplied.
     */
    byte[] getNonce()
    {
        return nonce;
    }
}
