/*
 * Decodes a CertificateList once, in the constructor, and holds every field as final state; all
 * the getters afterwards only read or copy that state. The constructor also checks the encoding:
 * the signature BIT STRING must have no unused bits, the outer and inner algorithm identifiers
 * must encode identically, the version must be v1 or v2, and extensions are accepted only in v2.
 * Decoding, cast and name errors all surface as CRLException. Verification replays the exact TBS
 * bytes kept from the encoding through a Signature, found either through the library's own factory
 * or through the standard JCA lookup.
 */
package com.rsa.cryptoj.keys;

import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * An X509CRL parsed from its DER encoding, which it keeps. Revoked entries are indexed by issuer
 * and serial number; the signature is checked with a Signature from the CRL's context.
 */
public class CrlImpl extends X509CRL {
    /**
     * Message of the SignatureException thrown when the signature check returns false.
     */
    private static final String VERIFY_FAILED_MESSAGE = "CRL verify failed!";

    /**
     * Context and provider list handed to the library's signature factory by verify(PublicKey);
     * the two-argument verify does not use them.
     */
    private final SecurityContext context;
    private final List providers;
    /**
     * Whole encoding as received; getEncoded hands out copies, and equals and hashCode are
     * computed over it.
     */
    private final byte[] encoded;
    /**
     * Bytes of the tbsCertList element exactly as they appear in the encoding; this is the input
     * that verifyWith feeds to the signature.
     */
    private final byte[] tbsBytes;
    private final byte[] signature;
    private final AlgorithmIdentifier signatureAlgorithm;
    /**
     * Zero-based encoded version: 0 for v1 and 1 for v2. The constructor rejects any other value.
     */
    private int version;
    private final X500Principal issuer;
    private final Date thisUpdate;
    private final Date nextUpdate;
    /**
     * Null when the revokedCertificates field is absent; the revocation lookups below then return
     * null or false.
     */
    private final RevokedEntryIndex revoked;
    /**
     * Stays null unless a crlExtensions field is present, and such a field is only accepted for
     * version 1 (v2).
     */
    private CertExtensionInfo extensions;

    /**
     * When bytes is null the remaining bytes of the buffer are copied and the buffer is rewound.
     */
    CrlImpl(SecurityContext context, List providers, ByteBuffer buffer, byte[] bytes) throws CRLException {
        this.context = context;
        this.providers = providers;
        // With no array given, the buffer's remaining bytes are copied. rewind then sets the
        // position to zero, which is the original position only when reading started at zero.
        if (bytes == null) {
            bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            ((Buffer) buffer).rewind();
        }
        // A caller-supplied array is stored as it is, so later changes to it by the caller show
        // through in this object.
        this.encoded = bytes;
        try {
            // Builds the decoded tree, which supplies every field except the TBS bytes.
            Asn1Value crl = Asn1Util.decode("CertificateList", bytes);
            Asn1Value tbs = crl.withName("tbsCertList");
            // The TBS bytes are taken from the encoding as they stand, since the signature covers
            // them and a re-encoding need not match.
            BerInputStream in = BerInputStream.fromBytes(bytes);
            // The stream has to advance twice before the tbsCertList value can be read; if either
            // step fails, the encoding is rejected.
            if (!in.nextValue() || !in.nextValue()) {
                throw new CRLException("Invalid CRL encoding.");
            }
            this.tbsBytes = ((AnyValue) Asn1Util.decode(AnyTag.INSTANCE, in)).getEncodedCopy();
            Asn1BitString sig = (Asn1BitString) crl.withName("signature");
            // The signature must be a whole number of bytes, because getBytes alone is what gets
            // handed to Signature.verify.
            if (sig.getPadBits() != 0) {
                throw new CRLException("Non-zero number of unused bits not permitted for signature BIT STRING");
            }
            this.signature = sig.getBytes();
            // The algorithm is taken from the signed TBS field. The comparison that follows makes
            // sure the unsigned outer copy cannot name a different one.
            this.signatureAlgorithm = new AlgorithmIdentifier(tbs.withName("signature"));
            if (!Arrays.equals(Asn1Util.encode(crl.withName("signatureAlgorithm")),
                    Asn1Util.encode(tbs.withName("signature")))) {
                throw new CRLException("Signature Algorithm identifier encodings do not match");
            }
            // The encoded version is 0-based and absent for v1.
            Asn1Integer ver = (Asn1Integer) tbs.withName("version");
            // An absent version field counts as v1. For example, an encoded 1 is stored as 1, and
            // getVersion then reports 2.
            this.version = ver == null ? 0 : ver.intValue();
            if (this.version < 0 || this.version > 1) {
                throw new CRLException("Invalid X.509 CRL version.");
            }
            // X500Principal raises IllegalArgumentException for a malformed name; the catch below
            // turns it into an "Invalid issuer name." CRLException.
            this.issuer = new X500Principal(Asn1Util.encode(tbs.withName("issuer")));
            this.thisUpdate = ((Asn1GeneralizedTime) tbs.withName("thisUpdate")).getDate();
            Asn1GeneralizedTime next = (Asn1GeneralizedTime) tbs.withName("nextUpdate");
            this.nextUpdate = next == null ? null : next.getDate();
            Asn1Value entries = tbs.withName("revokedCertificates");
            // The version and issuer are passed along so that the entries can be indexed by issuer
            // and serial number.
            this.revoked = entries == null ? null : new RevokedEntryIndex(this.version, this.issuer, entries);
            Asn1Value exts = tbs.withName("crlExtensions");
            if (exts != null) {
                if (this.version < 1) {
                    throw new CRLException("CRL Extensions only available in X509 V2 CRLs.");
                }
                this.extensions = new CertExtensionInfo(exts, 1);
            }
        } catch (Asn1Exception e) {
            throw new CRLException("Invalid CRL encoding.", e);
        } catch (IllegalArgumentException e) {
            throw new CRLException("Invalid issuer name.", e);
        } catch (ClassCastException e) {
            throw new CRLException("Invalid CRL encoding.", e);
        } catch (java.io.IOException e) {
            throw new CRLException("Invalid CRL encoding.", e);
        }
    }

    @Override
    public byte[] getEncoded() {
        return ByteUtil.copy(encoded);
    }

    @Override
    public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
            SignatureException {
        // Fails early when the algorithm identifier maps to no name, since neither factory can be
        // queried without one.
        String name = getSigAlgName();
        if (name == null) {
            throw new NoSuchAlgorithmException("No such signature algorithm");
        }
        // The Signature is resolved through the library's factory, using the context and providers
        // captured at construction.
        verifyWith(ServiceFactory.createSignature(name, context, providers), key);
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CRLException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        String name = getSigAlgName();
        if (name == null) {
            throw new NoSuchAlgorithmException("No such signature algorithm");
        }
        // A null provider name means Signature.getInstance searches all installed JCA providers; a
        // non-null name restricts the search to that provider and throws NoSuchProviderException
        // if it is absent.
        verifyWith(sigProvider == null ? Signature.getInstance(name) : Signature.getInstance(name, sigProvider), key);
    }

    /**
     * Shared by both verify methods. It initialises with the key, feeds in the stored TBS bytes,
     * and turns a false verify result into a SignatureException, so a normal return means the
     * signature matched.
     */
    private void verifyWith(Signature s, PublicKey key) throws InvalidKeyException, SignatureException {
        s.initVerify(key);
        s.update(tbsBytes);
        if (!s.verify(signature)) {
            throw new SignatureException(VERIFY_FAILED_MESSAGE);
        }
    }

    /**
     * 1 for a v1 CRL, 2 for v2.
     */
    @Override
    public int getVersion() {
        // Converts the stored zero-based value to the one-based number X509CRL callers expect: 0
        // becomes 1 and 1 becomes 2.
        return version + 1;
    }

    @Override
    public Principal getIssuerDN() {
        // The same X500Principal is returned here and by getIssuerX500Principal.
        return issuer;
    }

    @Override
    public X500Principal getIssuerX500Principal() {
        return issuer;
    }

    @Override
    public Date getThisUpdate() {
        // Returns a clone, because Date is mutable and the stored value must not change through a
        // caller.
        return (Date) thisUpdate.clone();
    }

    @Override
    public Date getNextUpdate() {
        return nextUpdate == null ? null : (Date) nextUpdate.clone();
    }

    @Override
    public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
        return revoked == null ? null : revoked.findEntry(serialNumber);
    }

    @Override
    public X509CRLEntry getRevokedCertificate(X509Certificate certificate) {
        // The lookup uses both the certificate's issuer and its serial number, so a serial number
        // listed under a different issuer does not match.
        return revoked == null ? null
                : revoked.findEntry(certificate.getIssuerX500Principal(), certificate.getSerialNumber());
    }

    /**
     * Null when the CRL lists no revoked certificates.
     */
    @Override
    public Set getRevokedCertificates() {
        // A CRL without a revokedCertificates field and one whose entry set is empty both yield
        // null rather than an empty set.
        if (revoked == null) {
            return null;
        }
        Set all = revoked.allEntries();
        return all.isEmpty() ? null : all;
    }

    @Override
    public byte[] getTBSCertList() {
        return ByteUtil.copy(tbsBytes);
    }

    @Override
    public byte[] getSignature() {
        return ByteUtil.copy(signature);
    }

    @Override
    public String getSigAlgName() {
        return signatureAlgorithm.getName();
    }

    @Override
    public String getSigAlgOID() {
        return signatureAlgorithm.getOid().toString();
    }

    @Override
    public byte[] getSigAlgParams() {
        return signatureAlgorithm.getParameters();
    }

    @Override
    public boolean isRevoked(Certificate certificate) {
        // Certificates that are not X.509 are never reported as revoked; all others are decided by
        // the issuer-and-serial lookup.
        return certificate instanceof X509Certificate && getRevokedCertificate((X509Certificate) certificate) != null;
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() {
        // False when there are no extensions; otherwise reports the extension info's critical
        // flag.
        return extensions != null && extensions.isCriticalFlag();
    }

    @Override
    public Set getCriticalExtensionOIDs() {
        return extensions == null ? null : extensions.getCriticalOids();
    }

    @Override
    public Set getNonCriticalExtensionOIDs() {
        return extensions == null ? null : extensions.getNonCriticalOids();
    }

    @Override
    public byte[] getExtensionValue(String oid) {
        return extensions == null ? null : extensions.getExtensionValue(oid);
    }

    @Override
    public boolean equals(Object other) {
        // Two CrlImpl objects are equal exactly when their stored encodings are byte-for-byte
        // equal; any other object is compared by X509CRL.equals.
        if (other instanceof CrlImpl) {
            return Arrays.equals(encoded, ((CrlImpl) other).encoded);
        }
        return super.equals(other);
    }

    @Override
    public int hashCode() {
        // Hashes the same bytes that equals compares, which keeps hashCode consistent with equals
        // between CrlImpl objects.
        return Arrays.hashCode(encoded);
    }

    @Override
    public String toString() {
        // Prints the one-based version and the optional sections (next update, revoked entries,
        // extensions) only when they are present, and ends with a hex dump of the signature.
        StringBuffer sb = new StringBuffer("[").append(ByteUtil.NEWLINE);
        sb.append("  Version: V").append(version + 1).append(ByteUtil.NEWLINE);
        sb.append("  SignatureAlgorithm: ").append(signatureAlgorithm.toString()).append(ByteUtil.NEWLINE);
        sb.append("  Issuer Name: ").append(issuer.toString()).append(ByteUtil.NEWLINE);
        sb.append("  This Update: ").append(thisUpdate.toString()).append(ByteUtil.NEWLINE);
        if (nextUpdate != null) {
            sb.append("  Next Update: ").append(nextUpdate.toString()).append(ByteUtil.NEWLINE);
        }
        if (revoked != null) {
            sb.append("  Revoked Certificates: ").append(ByteUtil.NEWLINE).append(revoked.toString());
        }
        if (extensions != null) {
            sb.append("  Extensions: ").append(extensions.toString());
        }
        sb.append("  Signature: ").append(ByteUtil.NEWLINE).append(new HexDumper(signature).toString())
                .append(ByteUtil.NEWLINE).append("]");
        return sb.toString();
    }
}
