package com.rsa.jsafe.cert;

import java.util.List;

/**
 * A CRL distribution point: full names of the point, the reasons it covers and the CRL issuers.
 * Each part may be null.
 */
public class DistributionPoint {

    private final List fullName;
    private final boolean[] reasonFlags;
    private final List crlIssuer;

    public DistributionPoint(List fullName, boolean[] reasonFlags, List crlIssuer) {
        this.fullName = fullName;
        this.reasonFlags = reasonFlags;
        this.crlIssuer = crlIssuer;
    }

    public boolean[] getReasonFlags() {
        return reasonFlags;
    }

    public List getCrLIssuer() {
        return crlIssuer;
    }

    /** Returns the DER encoding of the DistributionPoint SEQUENCE. */
    public byte[] getEncoded() {
        // distributionPoint [0] holds fullName [0]. Both tags are constructed, so the names sit
        // two levels deep.
        byte[] name = (fullName == null) ? null : Der.tlv(0xa0, Der.tlv(0xa0, GeneralName.encodeAll(fullName)));
        // reasons [1] is an implicit BIT STRING, so only the bit content goes inside, with no 03
        // tag.
        byte[] reasons = (reasonFlags == null) ? null : Der.tlv(0x81, Der.bits(reasonFlags));
        // cRLIssuer [2] holds the GeneralNames directly, one level deep.
        byte[] issuer = (crlIssuer == null) ? null : Der.tlv(0xa2, GeneralName.encodeAll(crlIssuer));
        return Der.tlv(0x30, name, reasons, issuer);
    }
}
