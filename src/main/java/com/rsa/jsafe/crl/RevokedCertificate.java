package com.rsa.jsafe.crl;

import com.rsa.cryptoj.keys.Asn1Util;
import com.rsa.cryptoj.keys.CertExtensionCodec;
import com.rsa.jsafe.cert.Der;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * One entry of a CRL: the serial number of the revoked certificate, the revocation date and the
 * entry extensions (may be null).
 */
public class RevokedCertificate {

    private final BigInteger serialNumber;
    private final Date revocationDate;
    private final X509CRLEntryExtensionSpec extensions;

    public RevokedCertificate(BigInteger serialNumber, Date revocationDate, X509CRLEntryExtensionSpec extensions) {
        this.serialNumber = serialNumber;
        this.revocationDate = revocationDate;
        this.extensions = extensions;
    }

    public X509CRLEntryExtensionSpec getExtensions() {
        return extensions;
    }

    /** Returns the DER encoding of SEQUENCE { userCertificate, revocationDate, crlEntryExtensions }. */
    public byte[] getEncoded() {
        // Dates through 2049 are UTCTime, later ones GeneralizedTime (RFC 5280).
        boolean utc = revocationDate.getTime() < 2524608000000L;
        // The two-digit year pattern is for UTCTime and the four-digit one for GeneralizedTime;
        // both end in a literal Z. A new formatter is built on each call because SimpleDateFormat
        // is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat(utc ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'");
        // Without this, the digits would be in the JVM's default zone while still being labelled
        // Z.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // 0x17 is the ASN.1 UTCTime tag and 0x18 the GeneralizedTime tag.
        byte[] time = Der.tlv(utc ? 0x17 : 0x18, format.format(revocationDate).getBytes());
        byte[] exts = (extensions == null) ? null
            : Asn1Util.encode(CertExtensionCodec.encodeCRLEntryExtensions(extensions));
        // toByteArray gives the minimal two's complement form that a DER INTEGER needs. For
        // example, serial 128 becomes 00 80, so it does not read as negative.
        return Der.tlv(0x30, Der.tlv(0x02, serialNumber.toByteArray()), time, exts);
    }
}
