/*
 * Holds the fields of a CRL's issuing distribution point extension and encodes them as a DER
 * SEQUENCE of context-tagged fields. getASN1Value wraps the name, the flags that are set and the
 * reason bits, then decodes the bytes back into an Asn1Value. Every field is fixed at
 * construction, and the getters return the stored references, so a caller can still change the
 * reasons array.
 */
package com.rsa.jsafe.crl;

import com.rsa.cryptoj.keys.Asn1Util;
import com.rsa.cryptoj.keys.Asn1Value;
import com.rsa.jsafe.cert.Der;
import com.rsa.jsafe.cert.GeneralName;
import java.util.List;

/**
 * The issuing distribution point extension of a CRL. The name (a list of GeneralNames) and the
 * reasons may be null.
 */
public class IssuingDistributionPoint {

    private final List distributionPointName;
    private final boolean onlyContainsUserCerts;
    private final boolean onlyContainsCACerts;
    private final boolean[] onlySomeReasons;
    private final boolean indirectCRL;
    private final boolean onlyContainsAttributeCerts;

    public IssuingDistributionPoint(List distributionPointName, boolean onlyContainsUserCerts,
            boolean onlyContainsCACerts, boolean[] onlySomeReasons, boolean indirectCRL,
            boolean onlyContainsAttributeCerts) {
        this.distributionPointName = distributionPointName;
        this.onlyContainsUserCerts = onlyContainsUserCerts;
        this.onlyContainsCACerts = onlyContainsCACerts;
        this.onlySomeReasons = onlySomeReasons;
        this.indirectCRL = indirectCRL;
        this.onlyContainsAttributeCerts = onlyContainsAttributeCerts;
    }

    public List getDistributionPointName() {
        return distributionPointName;
    }

    public boolean isOnlyContainsUserCerts() {
        return onlyContainsUserCerts;
    }

    public boolean isOnlyContainsCACerts() {
        return onlyContainsCACerts;
    }

    public boolean[] getOnlySomeReasons() {
        return onlySomeReasons;
    }

    public boolean isIndirectCRL() {
        return indirectCRL;
    }

    public boolean isOnlyContainsAttributeCerts() {
        return onlyContainsAttributeCerts;
    }

    /** Returns the extension value as an ASN.1 IssuingDistributionPoint; FALSE flags are left out. */
    public Asn1Value getASN1Value() {
        // The GeneralNames sit under two constructed [0] tags (0xa0): the outer one for
        // distributionPoint and the inner one for its fullName choice.
        byte[] name = (distributionPointName == null) ? null
            : Der.tlv(0xa0, Der.tlv(0xa0, GeneralName.encodeAll(distributionPointName)));
        // 0x81 to 0x85 are the primitive implicit tags [1] to [5], in the order the fields must
        // appear in the SEQUENCE. The reasons are encoded as a BIT STRING under [3].
        byte[] der = Der.tlv(0x30, name, flag(0x81, onlyContainsUserCerts), flag(0x82, onlyContainsCACerts),
            (onlySomeReasons == null) ? null : Der.tlv(0x83, Der.bits(onlySomeReasons)),
            flag(0x84, indirectCRL), flag(0x85, onlyContainsAttributeCerts));
        return Asn1Util.decode("IssuingDistributionPoint", der, 0);
    }

    private static byte[] flag(int tag, boolean value) {
        // A DER BOOLEAN TRUE is the single byte 0xff, so a set indirectCRL flag yields the bytes
        // 84 01 ff.
        return value ? Der.tlv(tag, new byte[] { (byte) 0xff }) : null;
    }
}
