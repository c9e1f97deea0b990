/*
 * Parses the to-be-signed part of an X.509 certificate into typed fields for package code to read.
 * The constructor walks the named ASN.1 components in a fixed order. Each parse step validates one
 * field and reports a decoding problem as a CertificateException subtype. The version is read
 * first because the unique-ID and extension steps check it. An extensions block also fills the
 * key-usage array and the path length, and an RSASSA-PSS signature algorithm fills the key
 * parameters. Getters hand out copies of the mutable dates and key-usage array, and toString
 * prints the parsed fields.
 */
package com.rsa.cryptoj.keys;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import support.text.format.util.MessageUtils;

public class CertificateImpl
{
    /**
     * The X.509 KeyUsage extension defines nine named bits, digitalSignature through decipherOnly.
     * initKeyUsage pads shorter arrays to this length so callers can index bits 0 to 8.
     */
    private static final int KEY_USAGE_BITS = 9;
    
    private final SecurityContext provider;
    
    private final List certificates;
    
    /**
     * Holds the encoded, zero-based version: 0, 1 or 2 for v1, v2 or v3. It stays 0 when the
     * optional version field is absent, and getVersion adds one.
     */
    private int version = 0;
    
    private final BigInteger serialNumber;
    
    private Date notBefore;
    
    private Date notAfter;
    
    private X500Principal issuer;
    
    private X500Principal subject;
    
    private PublicKeyInfo publicKeyInfo;
    
    private Asn1BitString issuerUniqueId;
    
    private Asn1BitString subjectUniqueId;
    
    private boolean[] keyUsage;
    
    private CertExtensionInfo extensions;
    
    /**
     * Stays -1 unless an extensions block is parsed, which replaces it with the value from
     * CertExtensionInfo.
     */
    private int pathLength = -1;
    
    /**
     * Set only when the signature algorithm is RSASSA-PSS; null otherwise.
     */
    private AlgorithmParameterSpec keyParams;
    
    private final AlgorithmIdentifier signatureAlgorithm;
    
    CertificateImpl(SecurityContext provider, List certificates, Asn1Value tbsCert)
        throws CertificateException
    {
        this.provider = provider;
        this.certificates = certificates;
        
        // Rejects the input before any field is read when getTag reports false.
        if (!tbsCert.getTag())
        {
            throw new CertificateException("TBS certificate did not contain DER.");
        }
        
        // Must run before the unique-ID and extension steps, which compare this.version against
        // the version they require.
        parseVersion(tbsCert.withName("version"));
        
        this.serialNumber = ((Asn1Integer) tbsCert.withName("serialNumber")).toBigInteger();
        this.signatureAlgorithm = new AlgorithmIdentifier(tbsCert
            .withName("signature"));
        
        parseIssuer(tbsCert.withName("issuer"));
        parseValidity(tbsCert.withName("validity"));
        parseSubject(tbsCert.withName("subject"));
        parsePublicKey(tbsCert.withName("subjectPublicKeyInfo"));
        
        // Both unique IDs are optional, so a null from withName is passed on and accepted; a
        // non-null one fails on a v1 certificate.
        parseIssuerUniqueId(tbsCert.withName("issuerUniqueID"));
        parseSubjectUniqueId(tbsCert.withName("subjectUniqueID"));
        
        parseExtensions(tbsCert.withName("extensions"));
        
        //init keyParams if algorithOid is PSS;
        if (this.signatureAlgorithm.getOid().equals(ObjectIdentifier.RSASSA_PSS))
        {
            this.keyParams = AlgorithmMapper
	        .pssParameterSpec(this.signatureAlgorithm.getParameters());
        }
    }
    
    private void parseVersion(Asn1Value version)
        throws CertificateException
    {
        if (version == null) //Default to Version 1
        {
            return;
        }
        
        // Example: an encoded value of 2 is a v3 certificate, while 3 or -1 fails the range check
        // below.
        this.version = ((Asn1Integer) version).intValue();
        
        if (this.version < 0 || this.version > 2)
        {
            throw new CertificateException("Invalid X.509 Certificate version.");
        }
    }
    
    private void parseIssuer(Asn1Value issuer)
        throws CertificateParsingException
    {
        try
        {
            // The name is re-encoded to DER bytes for X500Principal. That constructor throws
            // IllegalArgumentException on a malformed name, and the exception is rethrown here as
            // a parsing exception.
            this.issuer = new X500Principal(Asn1Util.encode(issuer));
        }
        catch (IllegalArgumentException e)
        {
            throw new CertificateParsingException("Invalid issuer name.", e.getCause());
        }
    }
    
    private void parseSubject(Asn1Value subject)
        throws CertificateParsingException
    {
        try
        {
            this.subject = new X500Principal(Asn1Util.encode(subject));
        }
        catch (IllegalArgumentException e)
        {
            throw new CertificateParsingException("Invalid subject name.", e.getCause());
        }
    }
    
    private void parseValidity(Asn1Value validity)
        throws CertificateException
    {
        // Both bounds are read as Asn1GeneralizedTime. A notBefore equal to notAfter passes; only
        // a start strictly after the end is rejected.
        Asn1GeneralizedTime notBeforeTime = (Asn1GeneralizedTime) validity
            .withName("notBefore");
        Asn1GeneralizedTime notAfterTime = (Asn1GeneralizedTime) validity
            .withName("notAfter");
        
        this.notBefore = notBeforeTime.getDate();
        this.notAfter = notAfterTime.getDate();
        
        if (this.notBefore.after(this.notAfter))
        {
            throw new CertificateException("Cannot set the validity with the given dates.");
        }
    }
    
    private void parseIssuerUniqueId(Asn1Value issuerUniqueId)
        throws CertificateException
    {
        // version < 1 means v1, so unique IDs are accepted from v2 on.
        if (issuerUniqueId != null && this.version < 1)
        {
            throw new CertificateException("Unique Identifiers not permitted for X.509 v1");
        }
        this.issuerUniqueId = (Asn1BitString) issuerUniqueId;
    }
    
    private void parseSubjectUniqueId(Asn1Value subjectUniqueId)
        throws CertificateException
    {
        if (subjectUniqueId != null && this.version < 1)
        {
            throw new CertificateException("Unique Identifiers not permitted for X.509 v1");
        }
        this.subjectUniqueId = (Asn1BitString) subjectUniqueId;
    }
    
    private void parsePublicKey(Asn1Value keyInfo)
        throws CertificateException
    {
        try
        {
            // Any GeneralSecurityException from building the key is reported as a
            // CertificateException that carries only its message text.
            this.publicKeyInfo = new PublicKeyInfo(keyInfo, this.provider,
                this.certificates);
        }
        catch (GeneralSecurityException e)
        {
            throw new CertificateException(MessageUtils.newBuilder(
                "Certificate contains invalid public key: ").append(e.getMessage())
                .toString());
        }
    }
    
    private void parseExtensions(Asn1Value extensions) throws CertificateException
    {
        if (extensions == null)
        {
            return;
        }
        
        // version < 2 covers v1 and v2, so an extensions block is accepted only in v3.
        if (this.version < 2)
        {
            throw new CertificateException("Extensions only available in X509 V3");
        }
        
        this.extensions = new CertExtensionInfo(extensions, 0);
        
        // Key usage and path length are read from this.extensions, so they are filled only after
        // it is set.
        initKeyUsage();
        this.pathLength = this.extensions.getPathLenConstraint();
    }
    
    private void initKeyUsage()
    {
        boolean[] usage = this.extensions.getKeyUsage();
        // Example: a 7-element array is copied into a new 9-element array whose last two entries
        // are false. A null array, or one with 9 or more elements, is kept as it is, so a null
        // result leaves keyUsage null.
        if (usage != null && usage.length < KEY_USAGE_BITS)
        {
            this.keyUsage = new boolean[KEY_USAGE_BITS];
            System.arraycopy(usage, 0, this.keyUsage, 0, usage.length);
        }
        else
        {
            this.keyUsage = usage;
        }
    }
    
    public CertExtensionInfo getExtensions() {
        return this.extensions;
    }

    void checkValidity(Date checkDate)
        throws CertificateExpiredException, CertificateNotYetValidException
    {
        // Both bounds are inclusive, so a checkDate equal to notBefore or notAfter passes. An
        // earlier date throws not-yet-valid and a later one throws expired.
        if (this.notBefore.after(checkDate))
        {
            throw new CertificateNotYetValidException(MessageUtils.newBuilder(
                "Checked date: ").append(checkDate.toString()).append(
                    " is before Certificate notBefore date: ").append(
                    this.notBefore.toString()).toString());
        }
        else if (this.notAfter.before(checkDate))
        {
            throw new CertificateExpiredException(MessageUtils.newBuilder("Checked date: ")
                .append(checkDate.toString()).append(" is after Certificate notAfter date: ")
                .append(this.notAfter.toString()).toString());
        }
    }
    
    AlgorithmIdentifier getSignatureAlgorithm()
    {
        return this.signatureAlgorithm;
    }
    
    X500Principal getSubjectName()
    {
        return this.subject;
    }
    
    X500Principal getIssuerName()
    {
        return this.issuer;
    }
    
    BigInteger getSerialNumber()
    {
        return this.serialNumber;
    }
    
    Date getNotBefore()
    {
        // Date is mutable, so a clone is returned to keep callers from changing the stored bound.
        return (Date) this.notBefore.clone();
    }
    
    Date getNotAfter()
    {
        return (Date) this.notAfter.clone();
    }
    
    int getVersion()
    {
        // Converts the stored zero-based value to the usual 1-based number; for example, 2 becomes
        // 3.
        return this.version + 1;
    }
    
    boolean hasExtensions()
    {
        return this.extensions != null;
    }
    
    PublicKey getPublicKey()
    {
        return this.publicKeyInfo.getPublicKey();
    }
    
    byte[] getPublicKeyEncoded()
    {
        return this.publicKeyInfo.getKeyBytes();
    }
    
    boolean[] getSubjectUniqueId()
    {
        return this.subjectUniqueId == null ? null : this.subjectUniqueId.toBooleanArray();
    }
    
    boolean[] getIssuerUniqueId()
    {
        return this.issuerUniqueId == null ? null : this.issuerUniqueId.toBooleanArray();
    }
    
    /**
     * Returns a read-only view of the extended key usages. It returns null when there are no
     * extensions or when the extensions hold none.
     */
    List getExtensionList()
    {
        if (this.extensions == null)
        {
            return null;
        }
        
        List extUsage = this.extensions.getExtendedKeyUsages();
        if (extUsage == null)
        {
            return null;
        }
        
        return Collections.unmodifiableList(extUsage);
    }
    
    Collection getSubjectAlternativeNames() throws CertificateParsingException
    {
        // Returns null when there are no extensions. An ExtensionException from the lookup becomes
        // a CertificateParsingException carrying its message.
        if (this.extensions == null)
        {
            return null;
        }
        
        try
        {
            return this.extensions.getExcludedSubtrees();
        }
        catch (ExtensionException ex)
        {
            throw new CertificateParsingException(MessageUtils.newBuilder(
                "Invalid alternative name:").append(ex.getMessage()).toString());
        }
    }
    
    Collection getIssuerAlternativeNames() throws CertificateParsingException
    {
        if (this.extensions == null)
        {
            return null;
        }
        
        try
        {
            return this.extensions.getPermittedSubtrees();
        }
        catch (ExtensionException ex)
        {
            throw new CertificateParsingException(MessageUtils.newBuilder(
                "Invalid alternative name:").append(ex.getMessage()).toString());
        }
    }
    
    boolean[] getKeyUsage()
    {
        // Returns null when no key-usage array was set; otherwise returns a copy so callers cannot
        // change the stored bits.
        if (this.keyUsage == null)
        {
            return null;
        }
        
        return this.keyUsage.clone();
    }
    
    int getPathLength()
    {
        return this.pathLength;
    }
    
    PublicKeyInfo getPublicKeyInfo()
    {
        return this.publicKeyInfo;
    }
    
    AlgorithmParameterSpec getKeyParams()
    {
        return this.keyParams;
    }
    
    public String toString()
    {
        // Prints the 1-based version, then one line for each mandatory field. The unique IDs and
        // the extensions appear only when present.
        StringBuffer sb = MessageUtils.newBuffer("  Version: V");
        
        sb.append(this.version + 1).append(ByteUtil.NEWLINE);
        sb.append("  Serial Number: ").append(this.serialNumber.toString()).append(
            ByteUtil.NEWLINE);
        sb.append("  SignatureAlgorithm: ").append(this.signatureAlgorithm.toString())
            .append(ByteUtil.NEWLINE);
        sb.append("  Issuer Name: ").append(this.issuer.toString()).append(
            ByteUtil.NEWLINE);
        sb.append("  Validity From: ").append(this.notBefore.toString()).append(
            ByteUtil.NEWLINE);
        sb.append("           To:   ").append(this.notAfter.toString()).append(
            ByteUtil.NEWLINE);
        sb.append("  Subject Name: ").append(this.subject.toString()).append(
            ByteUtil.NEWLINE);
        sb.append("  Key: ").append(this.publicKeyInfo.toString()).append(
            ByteUtil.NEWLINE);
        
        if (this.issuerUniqueId != null)
        {
            sb.append("  Issuer Unique ID: ").append(this.issuerUniqueId.toString())
                .append(ByteUtil.NEWLINE);
        }
        
        if (this.subjectUniqueId != null)
        {
            sb.append("  Subject Unique ID: ").append(this.subjectUniqueId.toString())
                .append(ByteUtil.NEWLINE);
        }
        
        if (hasExtensions())
        {
            sb.append("  Extensions: ").append(this.extensions.toString());
        }
        
        sb.append(ByteUtil.NEWLINE);
        
        return sb.toString();
    }
}
