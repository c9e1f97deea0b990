/*
 * Writes a CMS SignedData message in streaming form. The constructor takes the signers and random
 * source from the parameters and, when a CertStore is given, every certificate and CRL in it.
 * openContentStream writes the version, the digest algorithm identifiers and the content type to
 * derWriter. It then returns a DigestingStream whose content goes to contentOutput, into
 * derWriter, or nowhere when there are no signers. Closing that path runs finish, which writes
 * certificates, CRLs and one SignerInfo per signer, each signed over its signed attributes or over
 * the content digest.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cert.ObjectID;
import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.ContentType;
import com.rsa.jsafe.cms.Encoder;
import com.rsa.jsafe.provider.PSSParameterSpec;

import support.text.format.util.MessageUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CRLException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 *  Class for encoding CMS {@code SignedData} messages.
 * <p/>
 *  Instances of this class write the {@code SignedData} structure, digesting the
 *  content on the fly. When the content stream is closed, the certificates, the
 *  CRLs and the {@code SignerInfo} structures are written.
 */

public final class SignedDataEncoder extends Encoder {

    private static final String RSA_ALGORITHM = "RSA";
    /**
     * Suffix that marks a signature algorithm name as RSA-PSS, e.g. "SHA256withRSAPSS"; it is
     * matched with endsWith, never by equality.
     */
    private static final String RSAPSS_ALGORITHM = "RSAPSS";

    /**
     * Attribute type under which each signer's digest of the content is placed in its signed
     * attributes.
     */
    private static final ObjectIdentifier2 MESSAGE_DIGEST_OID = new ObjectIdentifier2(
            "1.2.840.113549.1.9.4");
    /**
     * Attribute type under which the encapsulated content type is placed; buildSignedAttributes
     * always adds it first.
     */
    private static final ObjectIdentifier2 CONTENT_TYPE_OID = new ObjectIdentifier2(
            "1.2.840.113549.1.9.3");

    /**
     * SigningSignerInfo objects in the order their SignerInfo structures are written; may be
     * empty, which changes how openContentStream and finish behave.
     */
    private final List signerInfos;
    /**
     * Distinct digest algorithm names of all signers, in first-seen order, filled by
     * buildDigestAlgorithms and handed to the DigestingStream so each name is computed once.
     */
    private final List digestAlgorithms = new ArrayList();
    private final SecureRandom random;
    /**
     * Null when no CertStore was given; otherwise everything the store returned for a null
     * selector.
     */
    private final Collection certificates;
    /**
     * Null when no CertStore was given; otherwise the store's CRLs matching an X509CRLSelector
     * with no criteria set.
     */
    private final Collection crls;
    /**
     * Set by the first openContentStream call; being non-null marks the stream as already handed
     * out.
     */
    private DigestingStream contentStream;
    /**
     * Length-framing stream beneath contentStream when content is embedded or discarded; stays
     * null for detached content.
     */
    private OutputStream encodedStream;
    /**
     * Content type of the first openContentStream call, used to reject a later call with a
     * different type.
     */
    private ObjectIdentifier2 contentType;

    public SignedDataEncoder(OutputStream pSignedDataOutput,
                             OutputStream pEncodedContentOutput, SignedDataParameters pParams,
                             SecurityContext ctx) {
        super(pSignedDataOutput, pEncodedContentOutput, ctx);
        signerInfos = pParams.getSignerInfos();
        random = pParams.getRandom();
        CertStore certStore = pParams.getCertStore();
        // Without a store both collections stay null, which selects version V1 and skips the
        // certificate and CRL sets.
        if (certStore != null) {
            try {
                certificates = certStore.getCertificates(null);
                crls = certStore.getCRLs(new X509CRLSelector());
            } catch (CertStoreException e) {
                // A store read failure is rethrown as IllegalArgumentException carrying the
                // store's message, so construction fails.
                throw new IllegalArgumentException(
                        MessageUtils.builder("Could not read certificate store: ")
                                .append(e.getMessage()).toString());
            }
        } else {
            certificates = null;
            crls = null;
        }
    }

    /**
     * Builds the signer identifier from the sid's issuer name and serial number, in that field
     * order.
     */
    private Asn1Value buildIssuerAndSerialNumber(SigningSignerInfo pSignerInfo) {
        final Asn1Value issuer = X500NameEncoder.encode(pSignerInfo.getSid().getIssuerName());
        final Asn1Value serialNumber = Asn1Util.build(IntegerType.INSTANCE,
                pSignerInfo.getSid().getSerialNumber());
        return Asn1Util.build("IssuerAndSerialNumber", new Object[]{
                issuer,
                serialNumber,
        });
    }

    /**
     * Returns null only for DATA content whose signer was given an empty attribute array.
     * Otherwise the list holds content type, then this signer's content digest, then a signing
     * time when the signer has no attribute array, or else the caller's attributes. The digest
     * comes from contentStream, so this runs only after all content was written.
     */
    private Asn1Value buildSignedAttributes(final SigningSignerInfo pSignerInfo,
                                            final ObjectIdentifier2 pContentType) {
        final Attribute[] signedAttributes = pSignerInfo.signedAttributesOrNull();
        if (pContentType.equals(CmsUtil.DATA_OID) && signedAttributes != null && signedAttributes.length == 0) {
            return null;
        }

        List attributes = new ArrayList();
        attributes.add(AttributeEncoder.attributeOf(CONTENT_TYPE_OID,
                pContentType));
        // false asks for the bare digest bytes, not a DigestInfo wrapping.
        final Asn1OctetString digest = new Asn1OctetString(
                contentStream.getDigest(pSignerInfo.getDigestAlgorithm(), false));
        attributes.add(AttributeEncoder.attributeOf(MESSAGE_DIGEST_OID,
                digest));
        if (signedAttributes == null) {
            final Asn1Value signingTime = buildSigningTimeAttribute();
            attributes.add(signingTime);
        } else {
            attributes.addAll(AttributeEncoder.toList(signedAttributes));
        }

        return Asn1Util.build("SignedAttributes", attributes);
    }

    /**
     * With signed attributes, their DER encoding is signed by an algorithm that hashes it, e.g.
     * "SHA256withRSA". Without them the finished content digest is signed by a NONEwith algorithm;
     * for PSS the digest name is appended, e.g. "NONEwithRSAPSS" plus "withSHA256" gives
     * "NONEwithRSAPSSwithSHA256".
     */
    private Asn1Value buildSignatureValue(SigningSignerInfo pSignerInfo,
                                          Asn1Value pSignedAttrs) throws IOException {
        final byte[] digest;
        String keyAlgorithm = pSignerInfo.getKeyAlgorithm();
        String signatureAlgorithm = pSignerInfo.getSignatureAlgorithm();
        // PSS is read from the signature algorithm name, because the key algorithm is "RSA" for
        // PSS keys as well.
        boolean isPSS = signatureAlgorithm.endsWith(RSAPSS_ALGORITHM);
        String keyAlgOrPss = isPSS ? RSAPSS_ALGORITHM : keyAlgorithm;
        String signAlgSuffix = isPSS
                ? MessageUtils.builder("with").append(pSignerInfo.getDigestAlgorithm()).toString()
                : "";
        final String signAlgorithm;
        if (pSignedAttrs != null) {
            digest = Asn1Util.toBytes(pSignedAttrs);
            signAlgorithm = pSignerInfo.getDigestAlgorithm() + "with" + keyAlgOrPss;
        } else {
            // The digest is wrapped as DigestInfo only for non-PSS RSA keys; DSA, ECDSA and PSS
            // sign the bare digest.
            final boolean asDigestInfo = (keyAlgorithm == RSA_ALGORITHM) && !isPSS ? true : false;
            digest = contentStream.getDigest(pSignerInfo.getDigestAlgorithm(), asDigestInfo);
            signAlgorithm = "NONEwith" + keyAlgOrPss + signAlgSuffix;
        }
        // A signer with its own Provider is signed through java.security.Signature; otherwise the
        // library's engine is used.
        final byte[] signature = pSignerInfo.getProvider() != null ? signWithProvider(pSignerInfo, digest, signAlgorithm,
                pSignerInfo.getProvider())
                : signWithEngine(pSignerInfo, digest, signAlgorithm);
        return Asn1Util.build(OctetStringType.INSTANCE, signature);
    }

    /**
     * Builds the signatureAlgorithm field. RSA keys with PSS and the default PSS digest get a bare
     * RSASSA-PSS identifier; PSS with another digest gets explicit parameters; other RSA signers
     * get the key algorithm's OID. Non-RSA keys get the combined signature OID looked up by name.
     */
    private Asn1Value buildSignatureAlgorithm(SigningSignerInfo pSignerInfo,
                                              String pDigestAlgorithm) {
        if (pSignerInfo.getKeyAlgorithm() == RSA_ALGORITHM) {
            String signatureAlgorithm = pSignerInfo.getSignatureAlgorithm();
            if (signatureAlgorithm.endsWith(RSAPSS_ALGORITHM)) {


                ObjectIdentifier2 digestOid = AlgorithmMapper.digestOid(pDigestAlgorithm);
                // With the default digest no parameters are written, so the defaults apply.
                if (digestOid.equals(ObjectIdentifier.DEFAULT_PSS_DIGEST)) {
                    return buildAlgorithmIdentifier(ObjectIdentifier.RSASSA_PSS_OID,
                            signatureAlgorithm);
                } else {

                    // The same hash identifier is used for the hash field and inside MGF1, so hash
                    // and mask digest always match.
                    final Asn1Value digestAlgorithmIdentifier = Asn1Util.build("AlgorithmIdentifier", new Object[]{
                            digestOid.asValue(),
                            new Asn1Null(),
                    });
                    final Asn1Value defaultMaskGenFunction = Asn1Util.build("AlgorithmIdentifier", new Object[]{
                            ObjectIdentifier.MGF1_OID.asValue(),
                            digestAlgorithmIdentifier,
                    });
                    // Signers built from a key and certificate get a PSSParameterSpec whenever
                    // their name ends in RSAPSS, e.g. salt 32 for SHA256 and 64 for SHA512.
                    PSSParameterSpec signParams = (PSSParameterSpec) pSignerInfo.getSignatureParams();
                    final Asn1Value salt = new Asn1Integer(signParams.getSaltLength());
                    // Fields are tagged [0] hash, [1] mask generation and [2] salt; the trailing
                    // null leaves the last field absent.
                    final Asn1Value reencodedParams = Asn1Util.build("RSASSA-PSS-params", new Object[]{
                            digestAlgorithmIdentifier.withTag(Asn1Util.tag(0)),
                            defaultMaskGenFunction.withTag(Asn1Util.tag(1)),
                            salt.withTag(Asn1Util.tag(2)),
                            null,
                    });

                    return Asn1Util.build("AlgorithmIdentifier", new Object[]{
                            ObjectIdentifier.RSASSA_PSS_OID.asValue(),
                            reencodedParams,
                    });
                }
            } else {
                return buildAlgorithmIdentifier(
                        AlgorithmMapper.keyOid(pSignerInfo.getKeyAlgorithm()),
                        pSignerInfo.getKeyAlgorithm());
            }
        }

        // E.g. digest "SHA256" and key "ECDSA" give "SHA256withECDSA", which the mapper turns into
        // an OID.
        String signatureName = pDigestAlgorithm + "with"
                + pSignerInfo.getKeyAlgorithm();
        return buildAlgorithmIdentifier(
                AlgorithmMapper.signatureOid(signatureName), signatureName);
    }

    /**
     * A null OID means the mapper does not know the name; throwing stops encoding before a null
     * identifier is written.
     */
    private Asn1Value buildAlgorithmIdentifier(ObjectIdentifier2 pAlgorithmOid,
                                               String pAlgorithmName) {
        if (pAlgorithmOid == null) {
            throw new IllegalArgumentException(
                    MessageUtils.format("Algorithm not supported: ",
                            pAlgorithmName));
        }

        return new AlgorithmIdentifier(pAlgorithmOid).toAsn1();
    }

    /**
     * Null or empty input returns null so the optional field is omitted; otherwise the set is
     * built and placed under context tag [1].
     */
    private Asn1Value buildUnsignedAttributes(Attribute[] pUnsignedAttributes) {
        if (pUnsignedAttributes == null || pUnsignedAttributes.length == 0) {
            return null;
        }

        return Asn1Util.build("SignedAttributes", AttributeEncoder.toDerArray(pUnsignedAttributes)).getFieldTag(Asn1Util.tag(1));
    }

    /**
     * Adds each signer's digest name to digestAlgorithms once and writes the identifier set to
     * derWriter. The set gets one entry per signer, so two SHA256 signers give two entries while
     * digestAlgorithms holds SHA256 once. It runs before the DigestingStream is created, which
     * receives digestAlgorithms.
     */
    private void buildDigestAlgorithms() {
        List digestAlgorithmIdentifiers = new ArrayList();
        for (int i = 0; i < signerInfos.size(); i++) {
            SigningSignerInfo si = (SigningSignerInfo) signerInfos.get(i);
            String digestAlgorithm = si.getDigestAlgorithm();
            if (!digestAlgorithms.contains(digestAlgorithm)) {
                digestAlgorithms.add(digestAlgorithm);
            }

            digestAlgorithmIdentifiers.add(buildAlgorithmIdentifier(
                    AlgorithmMapper.digestOid(digestAlgorithm),
                    digestAlgorithm));
        }

        Asn1Util.build("DigestAlgorithmIdentifiers",
                digestAlgorithmIdentifiers).writeDer(derWriter);
    }

    /**
     * The engine is released in finally, so resources are freed even on failure. All errors
     * surface as IOException with their cause.
     */
    private byte[] signWithEngine(SigningSignerInfo signerInfo,
                                  final byte[] digest, final String signAlgorithm) throws IOException {
        JsafeSignature signEngine = null;
        try {
            signEngine = ServiceFactory.createSignature(signAlgorithm, context, CipherProvider.allowed);

            // The private key and the shared random source initialise the engine; the whole input
            // is fed in a single update.
            signEngine.engineInitSign(signerInfo.getPrivateKey(), random);
            signEngine.engineUpdate(digest, 0, digest.length);
            return signEngine.engineSign();
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            if (signEngine != null) {
                signEngine.releaseResources();
            }
        }
    }

    /**
     * Same steps as signWithEngine through the given JCA provider; any failure, including an
     * unknown algorithm name, becomes IOException with its cause.
     */
    private byte[] signWithProvider(SigningSignerInfo signerInfo, final byte[] digest, String signAlgorithm,
                                    Provider provider)
            throws IOException {
        try {
            Signature sig = Signature.getInstance(signAlgorithm, provider);
            sig.initSign(signerInfo.getPrivateKey(), random);
            sig.update(digest);
            return sig.sign();
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * V1 when there is no certificate or the content is DATA; V3 only for other content types with
     * at least one certificate.
     */
    private CmsVersion selectVersion(ObjectIdentifier2 pContentType) {
        if (certificates == null || certificates.isEmpty() || CmsUtil.DATA_OID.equals(pContentType)) {
            return CmsVersion.V1;
        }

        return CmsVersion.V3;
    }

    /**
     * Writes every certificate as a choice in a set under context tag [0]; a null or empty
     * collection writes nothing, and one certificate that cannot be encoded aborts with
     * IOException.
     */
    private void writeCertificates() throws IOException {
        if (certificates == null || certificates.isEmpty()) {
            return;
        }

        List choices = new ArrayList();
        for (Certificate certificate : (Collection<Certificate>) certificates) {
            try {
                final Asn1Value cert = Asn1Util.build("Certificate", certificate.getEncoded(),
                        0);
                Asn1Value choice = Asn1Util.build("CertificateChoices", cert);

                choices.add(choice);
            } catch (CertificateEncodingException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
        Asn1Util.build("CertificateSet", choices)
                .getFieldTag(Asn1Util.tag(0)).writeDer(derWriter);
    }

    /**
     * Same pattern for CRLs under tag [1]; each entry is cast to X509CRL, matching the
     * X509CRLSelector used to fetch them.
     */
    private void writeCrls() throws IOException {
        if (crls == null || crls.isEmpty()) {
            return;
        }

        List choices = new ArrayList();
        for (Object crl : crls) {
            try {
                Asn1Value choice = Asn1Util.build("RevocationInfoChoice",
                        Asn1Util.build("CertificateList", ((X509CRL) crl).getEncoded(), 0));
                choices.add(choice);
            } catch (CRLException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
        Asn1Util.build("RevocationInfoChoices", choices)
                .getFieldTag(Asn1Util.tag(1)).writeDer(derWriter);
    }

    /**
     * Runs when the content path closes, through the callback made in openContentStream. Signer
     * infos need the finished digests, so this must run only after all content passed through
     * contentStream.
     */
    final void finish(ObjectIdentifier2 contentType) throws IOException {
        if (contentOutput == null && !signerInfos.isEmpty()) {
            derWriter.reset();
        } else if (contentOutput != null) {
            contentOutput.close();
        }

        derWriter.reset();
        // Order follows the SignedData field order: certificates [0], CRLs [1], then signer infos.
        writeCertificates();
        writeCrls();
        writeSignerInfos(contentType);
        derWriter.reset();
        derOutput.close();
    }

    /**
     * Used only when a signer was given no signed attribute array at all.
     */
    private Asn1Value buildSigningTimeAttribute() {
        // signing time truncated to whole seconds
        final Date now = new Date((System.currentTimeMillis() / 1000) * 1000);
        // The truncated time, e.g. 1234567 ms becoming 1234000 ms, is encoded as UTCTime and
        // wrapped in an Attribute.
        final byte[] encodedTime = Asn1Util.encodeValue(new UTCTime(now));
        return Asn1Util.build("Attribute",
                new Attribute(ObjectID.ATTR_TYPE_SIGNING_TIME, encodedTime)
                        .getEncoded(), 0);
    }

    /**
     * Builds one SignerInfo per signer in list order and writes them as one set. Signed attributes
     * are built before the signature because the signature covers their encoding; the same value
     * is then placed under tag [0], and absent optional parts go in as null fields.
     */
    private void writeSignerInfos(final ObjectIdentifier2 oid) throws IOException {
        List values = new ArrayList();
        for (Iterator iterator = signerInfos.iterator(); iterator.hasNext(); ) {
            SigningSignerInfo si = (SigningSignerInfo) iterator.next();
            Asn1Value issuerAndSN = buildIssuerAndSerialNumber(si);
            String digestAlgorithm = si.getDigestAlgorithm();
            // build the algorithm identifier
            Asn1Value digestAlgorithmIdentifier = buildAlgorithmIdentifier(
                    AlgorithmMapper.digestOid(digestAlgorithm),
                    digestAlgorithm);

            Asn1Value signedAttrs = buildSignedAttributes(si, oid);

            Asn1Value signatureAlgorithm = buildSignatureAlgorithm(si,
                    digestAlgorithm);

            Asn1Value signatureValue = buildSignatureValue(si, signedAttrs);

            Asn1Value unsignedAttrs = buildUnsignedAttributes(si.getUnsignedAttributes());

            Asn1Value value = Asn1Util.build("SignerInfo", new Object[]{
                    si.getVersion(),
                    issuerAndSN,
                    digestAlgorithmIdentifier,
                    signedAttrs != null ? signedAttrs.getFieldTag(Asn1Util.tag(0)) : null,
                    signatureAlgorithm,
                    signatureValue,
                    unsignedAttrs,
            });
            values.add(value);
        }

        Asn1Util.build("SignerInfos", values).writeDer(derWriter);
    }

    /**
     * @param pContentType the type of the content
     * @return an output stream that can be used to write the data to be
     * signed
     * @throws CMSException if the content stream was already retrieved
     *                      for another content type
     */

    @Override
    protected OutputStream openContentStream(ObjectIdentifier2 pContentType) throws CMSException {
        // A repeated call with the same type returns the existing stream, so the header is written
        // only once.
        if (contentStream != null) {
            if (!pContentType.equals(contentType)) {
                throw new CMSException(
                        MessageUtils.builder("Content stream was already retrieved for contentType ")
                                .append(contentType.toString()).toString());
            }

            return contentStream;
        }

        // The two putLong calls open the outer structure and, after version and digest algorithms,
        // the encapsulated content element.
        contentType = pContentType;
        derWriter.putLong(16, -1L);
        selectVersion(pContentType).encodeTo(derWriter);
        buildDigestAlgorithms();
        derWriter.putLong(16, -1L);
        // Without signers the content type written is DATA, whatever type was requested.
        if (!signerInfos.isEmpty()) {
            pContentType.writeDer(derWriter);
        } else {
            CmsUtil.DATA_OID.writeDer(derWriter);
        }

        final ObjectIdentifier2 type = pContentType;
        // Closing the content path calls finish with the type captured here.
        Closeable callback = new Closeable() {
            @Override
            public void close() throws IOException {
                finish(type);
            }

        };
        BerEncoder encodedStreamTarget;
        // No signers: content is framed into a BerEncoder over NullOutputStream, so it is dropped,
        // and digestAlgorithms is empty.
        if (signerInfos.isEmpty()) {
            encodedStreamTarget = new BerEncoder(new NullOutputStream());
        } else if (contentOutput != null) {
            contentStream = new DigestingStream(contentOutput, digestAlgorithms,
                    callback, context);

            return contentStream;
        } else {
            // Embedded content: opens the [0] element in derWriter and frames content into it.
            derWriter.putLong(Asn1Util.tag(0), -1L);
            encodedStreamTarget = derWriter;
        }

        // DATA is framed with indefinite length, other types with definite length; here the
        // framing stream, not the DigestingStream, holds the close callback.
        encodedStream = pContentType.equals(CmsUtil.DATA_OID) ? new IndefiniteLengthStream(
                4, 4, encodedStreamTarget,
                callback) : new DefiniteLengthStream(4,
                4, encodedStreamTarget, callback);
        contentStream = new DigestingStream(encodedStream, digestAlgorithms,
                null, context);

        return contentStream;
    }

    /**
     *  Gets the type of this encoder - i.e. {@link ContentType#SIGNED_DATA}
     *  <p/>
     */

    @Override
    public ContentType getType() {
        return ContentType.SIGNED_DATA;
    }
}
