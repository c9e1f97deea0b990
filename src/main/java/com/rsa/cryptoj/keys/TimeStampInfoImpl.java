/*
 * Holds the decoded fields of a timestamp token's TSTInfo for TimeStampTokenReader. The digest
 * bytes pass through ByteUtil.copyOf on the way in and out, and the generation time is held and
 * returned as a new Date. Extensions stay as the decoded ASN.1 sequence and are searched on each
 * query.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cms.Accuracy;
import com.rsa.jsafe.cms.TimeStampInfo;

import java.math.BigInteger;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class TimeStampInfoImpl implements TimeStampInfo {
    private final String policyId;
    private final String digestAlgorithm;
    private final byte[] digestValue;
    private final BigInteger serialNumber;
    private final Date generationTime;
    private final Accuracy accuracy;
    private final boolean ordering;
    private final BigInteger nonce;
    private final GeneralName authorityName;
    private final SequenceOfValue extensions;

    /**
     * extensions may be null when the token has none; every query method treats null as no
     * extensions, while generationTime must not be null.
     */
    TimeStampInfoImpl(String policyId, String digestAlgorithm, byte[] digestValue, BigInteger serialNumber, Date generationTime, Accuracy accuracy, boolean ordering, BigInteger nonce, GeneralName authorityName, SequenceOfValue extensions) {
        this.policyId = policyId;
        this.digestAlgorithm = digestAlgorithm;
        this.digestValue = ByteUtil.copyOf(digestValue);
        this.serialNumber = serialNumber;
        this.generationTime = new Date(generationTime.getTime());
        this.accuracy = accuracy;
        this.ordering = ordering;
        this.nonce = nonce;
        this.authorityName = authorityName;
        this.extensions = extensions;
    }

    @Override
    public Accuracy getAccuracy() {
        return this.accuracy;
    }

    @Override
    public GeneralName getAuthorityName() {
        return this.authorityName;
    }

    /**
     * Collects the extnID strings of extensions whose critical flag is present and true; an absent
     * flag counts as non-critical, as in the X.509 default.
     */
    @Override
    public Set getCriticalExtensionOIDs() {
        Set oids = new HashSet();
        if (this.extensions == null) {
            return oids;
        }
        for (int i = 0; i < this.extensions.size(); ++i) {
            Asn1Value ext = this.extensions.elementAt(i);
            BooleanValue critical = (BooleanValue)ext.withName("critical");
            if (critical != null && critical.getBoolean()) {
                oids.add(ext.withName("extnID").toString());
            }
        }
        return oids;
    }

    @Override
    public String getDigestAlgorithm() {
        return this.digestAlgorithm;
    }

    @Override
    public byte[] getDigestValue() {
        return ByteUtil.copyOf(this.digestValue);
    }

    /**
     * Returns the encoding of the extnValue of the first extension whose extnID string equals
     * pOid; null when none matches or there are no extensions.
     */
    @Override
    public byte[] getExtensionValue(String pOid) {
        if (this.extensions == null) {
            return null;
        }
        for (int i = 0; i < this.extensions.size(); ++i) {
            Asn1Value ext = this.extensions.elementAt(i);
            if (ext.withName("extnID").toString().equals(pOid)) {
                return Asn1Util.toBytes(ext.withName("extnValue"));
            }
        }
        return null;
    }

    @Override
    public Date getGenerationTime() {
        return new Date(this.generationTime.getTime());
    }

    /**
     * Counterpart of getCriticalExtensionOIDs: an absent or false flag puts the OID here, so each
     * extension lands in exactly one of the two sets.
     */
    @Override
    public Set getNonCriticalExtensionOIDs() {
        Set oids = new HashSet();
        if (this.extensions == null) {
            return oids;
        }
        for (int i = 0; i < this.extensions.size(); ++i) {
            Asn1Value ext = this.extensions.elementAt(i);
            BooleanValue critical = (BooleanValue)ext.withName("critical");
            if (critical == null || !critical.getBoolean()) {
                oids.add(ext.withName("extnID").toString());
            }
        }
        return oids;
    }

    @Override
    public BigInteger getNonce() {
        return this.nonce;
    }

    @Override
    public boolean getOrdering() {
        return this.ordering;
    }

    @Override
    public String getPolicyId() {
        return this.policyId;
    }

    @Override
    public BigInteger getSerialNumber() {
        return this.serialNumber;
    }

    /**
     * Always false, whatever the critical extension set holds.
     */
    @Override
    public boolean hasUnsupportedCriticalExtension() {
        return false;
    }
}
