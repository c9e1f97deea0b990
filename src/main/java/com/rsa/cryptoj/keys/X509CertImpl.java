package com.rsa.cryptoj.keys;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import support.text.format.util.MessageUtils;

/* 
   An implementation of X509Certificate that keeps track of its encoding.
*/
public class X509CertImpl extends X509Certificate {
    private static final String NOT_DER_MESSAGE = "Certificate is not DER encoded";
    private static final String INVALID_ENCODING_MESSAGE = "Invalid encoding";
    private static final String NO_SUCH_ALGORITHM_MESSAGE = "No such signature algorithm";
    private static final String VERIFY_FAILED_MESSAGE = "Certificate verify failed!";
    private static final String INVALID_SIGNATURE_MESSAGE = "Invalid signature encoding";

    final CertificateImpl certInfo;
    private final SecurityContext context;
    private final List providers;
    private final byte[] signature;
    private final byte[] encoded;
    private final byte[] tbsBytes;
    private PublicKey cachedPublicKey;

    /**
     * Order matters: full decode, signature BIT STRING check, raw field split, TBS decode, then
     * signature algorithm comparison. A supplied bytes array is stored without copying, so the
     * caller must not modify it afterwards.
     */
    X509CertImpl(SecurityContext context, List providers, ByteBuffer inputBuffer, byte[] bytes) throws CertificateException {

        this.context = context;
        this.providers = providers;

        // Based on the input or the buffer pull out the correct byte[].
        if (bytes == null) {
            // With no array supplied, the remaining bytes are copied and the buffer is rewound to
            // position 0.
            bytes = new byte[inputBuffer.remaining()];
            inputBuffer.get(bytes);

            ((Buffer) inputBuffer).rewind();
        }

        // Store the encoded certificate.
        this.encoded = bytes;

        // Decode and check basic structure.
        Asn1Value value = parseCertificate(this.encoded);

        // Check that signature is encoded correctly as a BIT STRING
        Asn1BitString signature = (Asn1BitString) value.withName("signature");
        // A signature with unused bits is rejected here even when strict encoding is off.
        if (signature.getPadBits() != 0) {
            throw new CertificateException("Non-zero number of unused bits not permitted for signature BIT STRING");
        }

        this.signature = signature.getBytes();

        // Extract the raw TBSCertificate and signature algorithm encodings.
        byte[][] beerEncodedFields = splitFields(bytes);

        byte[] tbsBytesWithoutDer = beerEncodedFields[0];
        byte[] sigBytesWithoutDer = beerEncodedFields[1];

        this.tbsBytes = tbsBytesWithoutDer;

        Asn1Value tbsValue = value.withName("tbsCertificate");
        this.certInfo = new CertificateImpl(context, providers, tbsValue);

        // Check the signature algorithm information.
        checkSigAlgId(sigBytesWithoutDer);
    }

    // Parses and checks the encoded certificate.
    private static Asn1Value parseCertificate(byte[] certBytes)
            throws CertificateParsingException {
        // Create an input stream to the encoded certificate.
        BerInputStream certIn = BerInputStream.fromBytes(certBytes);

        // Requires initial sequence
        checkStructure(certIn);

        Asn1Value value;
        // Decode the certificate and check for trailing data.
        try {
            // The decode must consume exactly one Certificate; trailing data is an encoding error.
            value = Asn1Util.decode("Certificate", certIn);
            checkTrailing(certIn);
        } catch (Asn1Exception ex) {

            CertificateParsingException certException = new CertificateParsingException(INVALID_ENCODING_MESSAGE);
            certException.initCause(ex);

            throw certException;
        }

        return value;
    }

    /*  Throws if the encoding is not DER and strict certificate encoding is required. */
    private static void checkDerEncoding(BerInputStream certIn) throws CertificateParsingException {
        if (!certIn.isWellFormed()) {
            // Non-DER input passes unless strict certificate encoding is enabled.
            if (FipsModuleLoader.isStrictCertEncoding()) {
                throw new CertificateParsingException(NOT_DER_MESSAGE);
            }
        }
    }

    /*  Performs signature verification. */
    private synchronized void verifyWith(Signature s, PublicKey pub, String sigProvider) throws
            InvalidKeyException, SignatureException, CertificateParsingException {
        // Attempt to verify with a cached use of the public key information only in the default case.
        if (sigProvider == null && cachedPublicKey != null) {
            if (cachedPublicKey.equals(pub)) {
                // The cached instance was previously verified successful for the same public key.
                return;
            } else {

                // A different key than the one that verified before.
                throw new SignatureException(VERIFY_FAILED_MESSAGE);
            }
        }

        // Perform strict checking of encoding if necessary.
        if (FipsModuleLoader.isStrictCertEncoding()) {
            // In strict mode, DSA and EC signatures must be in canonical DER form; RSA signatures
            // are not checked.
            if (pub.getAlgorithm().equals("DSA") || pub.getAlgorithm().equals("EC")) {
                // Check that the signature components are correctly encoded.
                checkSigEncoding(signature);
            } else if (pub.getAlgorithm().equals("RSA")) {
                // Not applicable to RSA.
            }
        }

        // Initialize the verification mode.
        s.initVerify(pub);

        AlgorithmIdentifier algId = certInfo.getSignatureAlgorithm();
        if (algId == null) {
            throw new SignatureException(VERIFY_FAILED_MESSAGE);
        }

        // Set the RSA-PSS parameters if present.
        boolean usesPssParms = algId.getOid().equals(ObjectIdentifier.RSASSA_PSS);
        // PSS parameters are applied only when the algorithm is RSASSA-PSS and parameters are
        // present; a rejected parameter set counts as a failed verification.
        if (usesPssParms && certInfo.getKeyParams() != null) {
            try {
                s.setParameter(certInfo.getKeyParams());
            } catch (InvalidAlgorithmParameterException ex) {
                throw new SignatureException(VERIFY_FAILED_MESSAGE);

            }
        }

        // Actually verify the signature.
        s.update(tbsBytes);
        if (!s.verify(signature)) {
            throw new SignatureException(VERIFY_FAILED_MESSAGE);
        }

        // If the default provider was successful, a reference is cached for future calls.
        if (sigProvider == null) {
            cachedPublicKey = pub;
        }
    }

    /*  Advances the input stream and ensures there is a value. */
    private static void checkStructure(BerInputStream certIn) throws CertificateParsingException {
        try {
            // Running out of values is an error without a message; read errors are wrapped with
            // the cause.
            if (!certIn.nextValue()) {
                throw new CertificateParsingException();
            }
        } catch (IOException ex) {

            CertificateParsingException certException = new CertificateParsingException(INVALID_ENCODING_MESSAGE);
            certException.initCause(ex);

            throw certException;
        }
    }

    /* Returns the encoded bytes supplied by the certificate info. */
    final byte[] getCertInfoBytes() {

        return certInfo.getPublicKeyEncoded();
    }

    /* Retrieves the raw tbsCertificate and signature algorithm encodings, checking for consistent structure. */
    private static byte[][] splitFields(byte[] bytes) throws CertificateParsingException {

        // Create an input stream to the encoded certificate.
        BerInputStream certIn = BerInputStream.fromBytes(bytes);

        // Top layer of Certificate contains three parts.
        checkStructure(certIn);
        // Certificate+
        checkDerEncoding(certIn);

        // Certificate+ -> TBSCertificate+
        checkStructure(certIn);
        // Reads the whole TLV, so the TBS encoding keeps its original tag and length bytes.
        byte[] tbsBytes = readOctets(certIn);

        // Certificate+ -> AlgorithmIdentifier+
        checkStructure(certIn);
        byte[] sigAlgBytes = readOctets(certIn);

        // Certificate+ -> BIT STRING+
        checkStructure(certIn);
        checkDerEncoding(certIn);

        // The first content byte of the BIT STRING is the number of unused bits, which must be zero.
        if (FipsModuleLoader.isStrictCertEncoding()) {
            // In strict mode the first content byte of the BIT STRING, the unused bits count, must
            // be 0. Empty contents are rejected.
            try {
                byte[] signatureBytes = certIn.readContents();
                if (signatureBytes.length < 1 || signatureBytes[0] != 0x00) {
                    throw new CertificateParsingException(NOT_DER_MESSAGE);
                }
            } catch (IOException ex) {
                CertificateParsingException certException = new CertificateParsingException(INVALID_ENCODING_MESSAGE);
                certException.initCause(ex);

                throw certException;
            }
        }
        // Nothing may follow the BIT STRING, and the walk must end back at the top level.
        checkTrailing(certIn);
        byte[][] results = {tbsBytes, sigAlgBytes};
        return results;
    }

    /*  Ensures the stream is nested and has no further value. */
    private static void checkEmptyFields(BerInputStream certIn) throws CertificateParsingException {
        try {
            // Fails if the stream is not inside a constructed value or if another value follows
            // the current one.
            if (certIn.getDepth() == 0 || certIn.nextValue()) {
                throw new CertificateParsingException();
            }
        } catch (IOException ex) {

            CertificateParsingException certException = new CertificateParsingException(INVALID_ENCODING_MESSAGE);
            certException.initCause(ex);

            throw certException;
        }
    }

    /* Compares signature algorithm encodings. This does not determine if the algorithms are valid or supported. */
    private void checkSigAlgId(byte[] sigAlgBytes) throws CertificateException {
        // Check the encoding of the Signature algorithms parts of certificate.
        BerInputStream certIn = BerInputStream.fromBytes(tbsBytes);

        // Initial Sequence.
        checkStructure(certIn);

        // Version Optional.
        checkStructure(certIn);

        // An optional [0] version is entered. Its single INTEGER is checked to stand alone, then
        // the walk moves on to the serial number.
        if (certIn.getIdentifier() == Asn1Util.contextTag(0)) {
            checkStructure(certIn);
            checkEmptyFields(certIn);

            checkStructure(certIn);

        }

        // Steps from the serial number to the TBS signature AlgorithmIdentifier.
        checkStructure(certIn);

        // The signature algorithm must match the one in the TBSCertificate.
        byte[] signCertSigAlg = readOctets(certIn);
        // The comparison is byte for byte; two encodings that mean the same value but differ in
        // bytes still fail.
        if (!Arrays.equals(sigAlgBytes, signCertSigAlg)) {
            throw new CertificateException("Signature Algorithm identifier encodings do not match");
        }
    }

    /*  Ensures there is no further value and the depth is not positive. */
    private static void checkTrailing(BerInputStream certIn) throws CertificateParsingException {
        try {
            if (certIn.nextValue() || certIn.getDepth() > 0) {
                throw new CertificateParsingException();
            }
        } catch (IOException ex) {

            CertificateParsingException certException = new CertificateParsingException(INVALID_ENCODING_MESSAGE);
            certException.initCause(ex);

            throw certException;
        }
    }

    /*  Strictly checks DSA signature format. */
    private void checkSigEncoding(byte[] signatureBits) throws CertificateParsingException {

        try {
            Asn1Value signatureValue = Asn1Util.decode("DSASignature", signatureBits);
            byte[] encodedVersion = Asn1Util.encode(signatureValue);

            // Decoding and re-encoding must give back identical bytes, which rejects non-canonical
            // INTEGER encodings in the signature.
            if (!Arrays.equals(signatureBits, encodedVersion)) {
                throw new CertificateParsingException(INVALID_SIGNATURE_MESSAGE);
            }

        } catch (Asn1Exception ex) {
            CertificateParsingException parsingException = new CertificateParsingException(INVALID_ENCODING_MESSAGE);
            parsingException.initCause(ex);

            throw parsingException;
        }
    }

    /*  Returns the raw bytes of the entire next ASN.1 item in the encoding. */
    private static byte[] readOctets(BerInputStream certIn) throws CertificateParsingException {

        // Use an Any tag to capture the first Primitive or Construct tag.
        byte[] value;
        try {
            AnyValue certValue = (AnyValue) Asn1Util.decode(AnyTag.INSTANCE, certIn);
            // Returns a copy of the complete encoding, tag and length included, not only its
            // contents.
            value = certValue.getEncodedCopy();
        } catch (Asn1Exception ex) {
            CertificateParsingException parsingException = new CertificateParsingException(INVALID_ENCODING_MESSAGE);
            parsingException.initCause(ex);

            throw parsingException;
        }

        return value;
    }

    /* Returns the name mapped from the signature algorithm OID. */
    public String getSigAlgDisplayName() {
        return AlgorithmMapper.digestName(certInfo.getSignatureAlgorithm().getOid());
    }

    /*  Checks if the certificate is valid at the current time. */
    @Override
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        Date now = new Date();
        certInfo.checkValidity(now);
    }

    /*  Checks if the certificate is valid at the specified date. */
    @Override
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        certInfo.checkValidity(date);
    }

    /*  Indicates whether some other object is equal to this certificate. */
    @Override
    public boolean equals(Object other) {
        X509CertImpl otherCert;
        if (other instanceof X509CertImpl) {
            otherCert = (X509CertImpl) other;
        } else {
            return super.equals(other);
        }
        // Two X509CertImpl instances are equal only when their encodings are identical; other
        // types fall back to the superclass.
        return Arrays.equals(encoded, otherCert.encoded);
    }

    /* Returns the path length constraint. */
    @Override
    public int getBasicConstraints() {
        return certInfo.getPathLength();
    }

    /*  Returns a Set of all the critical extension OIDs. Null if there are no extensions. */
    @Override
    public Set getCriticalExtensionOIDs() {
        if (!certInfo.hasExtensions()) {
            return null;
        } else {
            return certInfo.getExtensions().getCriticalOids();
        }
    }

    /* Returns the certificate encoding as a defensive copy. */
    @Override
    public byte[] getEncoded() {
        // A copy, so callers cannot alter the stored encoding that equals and hashCode depend on.
        return ByteUtil.copy(this.encoded);
    }

    @Override
    public List getExtendedKeyUsage() throws CertificateParsingException {
        try {
            return certInfo.getExtensionList();
        } catch (Asn1Exception ex) {
            throw new CertificateParsingException(
                    MessageUtils.appendMessage(ex,
                            new StringBuilder().append("Error decoding extension:")));
        }
    }

    /* Returns the DER-encoded extension value for the given OID, null if there are no extensions. */
    @Override
    public byte[] getExtensionValue(String oid) {
        if (!certInfo.hasExtensions())
            return null;
        else {
            return certInfo.getExtensions().getExtensionValue(oid);
        }
    }

    @Override
    public Collection getIssuerAlternativeNames() throws CertificateParsingException {
        try {
            return certInfo.getIssuerAlternativeNames();
        } catch (Asn1Exception e) {
            throw new CertificateParsingException("Error decoding extension: invalid encoding.");
        }
    }

    /* Gets the issuer X.500 distinguished name. */
    @Override
    public Principal getIssuerDN() {
        return certInfo.getIssuerName();
    }

    /* Returns the optional IssuerUniqueID bit string. */
    @Override
    public boolean[] getIssuerUniqueID() {
        return certInfo.getIssuerUniqueId();
    }

    /*  Gets the issuer as an X500Principal. */
    @Override
    public X500Principal getIssuerX500Principal() {
        return certInfo.getIssuerName();
    }

    /* Returns the keyUsage as a bit array. */
    @Override
    public boolean[] getKeyUsage() {
        return certInfo.getKeyUsage();
    }

    /* Returns a Set of all the non-critical extension OIDs. Null if there are no extensions. */
    @Override
    public Set getNonCriticalExtensionOIDs() {
        if (!certInfo.hasExtensions()) {
            return null;
        } else {
            return certInfo.getExtensions().getNonCriticalOids();
        }
    }

    /* Gets the notAfter date. */
    @Override
    public Date getNotAfter() {
        return certInfo.getNotAfter();
    }

    /* Gets the notBefore date. */
    @Override
    public Date getNotBefore() {
        return certInfo.getNotBefore();
    }

    /* Returns the subject public key. */
    @Override
    public PublicKey getPublicKey() {
        return certInfo.getPublicKey();
    }

    /* Returns the serial number parsed from the certificate. */
    @Override
    public BigInteger getSerialNumber() {
        return certInfo.getSerialNumber();
    }

    /* Returns the signature algorithm name. */
    @Override
    public String getSigAlgName() {
        return certInfo.getSignatureAlgorithm().getName();
    }

    /* Returns the signature algorithm OID string. */
    @Override
    public String getSigAlgOID() {
        return certInfo.getSignatureAlgorithm().getOid().toString();
    }

    /* Returns the signature algorithm parameters. */
    @Override
    public byte[] getSigAlgParams() {
        return certInfo.getSignatureAlgorithm().getParameters();
    }

    /* Returns the signature as a defensive copy. */
    @Override
    public byte[] getSignature() {
        return ByteUtil.copy(signature);
    }

    @Override
    public Collection getSubjectAlternativeNames() throws CertificateParsingException {
        try {
            return certInfo.getSubjectAlternativeNames();
        } catch (Asn1Exception e) {
            throw new CertificateParsingException("Error decoding extension: invalid encoding.");
        }
    }

    /* Returns the subject X.500 distinguished name. */
    @Override
    public Principal getSubjectDN() {
        return certInfo.getSubjectName();
    }

    /* Returns the optional SubjectUniqueID bit string. */
    @Override
    public boolean[] getSubjectUniqueID() {
        return certInfo.getSubjectUniqueId();
    }

    /* Gets the subject as an X500Principal. */
    @Override
    public X500Principal getSubjectX500Principal() {
        return certInfo.getSubjectName();
    }

    /* Returns the TBSCertificate encoding as a defensive copy. */
    @Override
    public byte[] getTBSCertificate() {
        return ByteUtil.copy(tbsBytes);
    }

    /* Gets the version number from the certificate. */
    @Override
    public int getVersion() {
        return certInfo.getVersion();
    }

    /* Returns true if the certificate has extensions and any critical one is unsupported. */
    @Override
    public boolean hasUnsupportedCriticalExtension() {
        if (!certInfo.hasExtensions()) {
            return false;
        } else {
            return certInfo.getExtensions().isCriticalFlag();
        }
    }

    /* Fast hash code combining bytes of encoding.*/
    @Override
    public int hashCode() {
        // Bytes are signed and the sum may wrap. For {0x30,0x82,0x01}: 48 + (-126*1) + (1*2) =
        // -76.
        int result = this.encoded[0];
        for (int i = 1; i < this.encoded.length; i++) {
            result += this.encoded[i] * i;
        }
        return result;
    }

    /* Returns a string representation of this certificate. */
    @Override
    public String toString() {
        // Generate a string representation of the signature value.
        String signatureString = new StringBuilder()
                .append("  Signature: ")
                .append(ByteUtil.NEWLINE)
                .append(new HexDumper(signature).toString())
                .append(ByteUtil.NEWLINE)
                .toString();

        // Create the string.
        String stringValue = new StringBuilder()
                .append("[")
                .append(ByteUtil.NEWLINE)
                .append(certInfo.toString())
                .append(signatureString)
                .append("]")
                .toString();

        return stringValue;
    }

    /*  Verifies that this certificate was signed using the private key that corresponds to the specified public key.
        The signature instance is created by the provider's service factory. */
    @Override
    public void verify(PublicKey key) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateParsingException {
        // Get the signature algorithm and construct a matching signature instance.
        String algorithmName = getSigAlgName();
        if (algorithmName == null) {
            throw new NoSuchAlgorithmException(NO_SUCH_ALGORITHM_MESSAGE);
        }

        // The signature comes from this certificate's context and provider list.
        Signature signature = ServiceFactory.createSignature(algorithmName, this.context, this.providers);

        // Verify the signature over the data parsed from the certInfo.
        verifyWith(signature, key, null);
    }

    /*  Verifies that this certificate was signed using the private key that corresponds to the specified public key.
        This method uses Signature.getInstance() with the given provider, or the default lookup when it is null. */
    @Override
    public void verify(PublicKey key, String signatureProvider) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, SignatureException, CertificateParsingException {
        // Get the signature algorithm and construct a matching signature instance.
        String algorithmName = getSigAlgName();
        if (algorithmName == null) {
            throw new NoSuchAlgorithmException(NO_SUCH_ALGORITHM_MESSAGE);
        }

        // Construct signature using the signature provider.
        Signature signature = signatureProvider == null ? Signature.getInstance(algorithmName)
                : Signature.getInstance(algorithmName, signatureProvider);

        // Verify the signature over the data parsed from the certInfo.
        verifyWith(signature, key, signatureProvider);
    }
}
