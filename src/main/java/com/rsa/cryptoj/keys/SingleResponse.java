/*
 * Holds one parsed entry of an OCSP response: the CertID as DER bytes, its hash algorithm, the
 * validity window, and the status (0 good, 1 revoked, 2 unknown). The first constructor builds a
 * revoked entry with a revocation time and reason; the second builds a good or unknown entry with
 * reason -1. thisUpdate and nextUpdate are cloned when stored and when returned, so callers cannot
 * change the entry's dates.
 */
package com.rsa.cryptoj.keys;

import java.util.Date;

public class SingleResponse
{
    @SuppressWarnings("boxing")
	public SingleResponse(OcspResponse response, Asn1Value certId, Date revocationTime,
            int revocationReason, Date thisUpdate, Date nextUpdate,
            Asn1Value extensions)
    {
        this.response = response;
        this.revocationReason = -1;
        // The CertID is kept as encoded bytes so that lookups can compare encodings directly with
        // Arrays.equals.
        byte[] certIdBytes = Asn1Util.encode(certId);
        this.certId = certIdBytes;
        this.hashAlgorithm = new AlgorithmIdentifier(
                certId.withName("hashAlgorithm"));
        this.revocationTime = revocationTime;
        this.thisUpdate = (Date)thisUpdate.clone();
        if (nextUpdate != null)
        {
            this.nextUpdate = (Date)nextUpdate.clone();
        }
        this.status = 1;
        this.revocationReason = revocationReason;
        parseSingleExtensions(extensions);
    }

    @SuppressWarnings("boxing")
	public SingleResponse(OcspResponse response, Asn1Value certId, Date thisUpdate, Date nextUpdate,
            boolean unknown, Asn1Value extensions)
    {
        this.response = response;
        // A reason of -1 marks good and unknown entries, which have no revocation reason.
        revocationReason = -1;
        byte[] certIdBytes = Asn1Util.encode(certId);
        this.certId = certIdBytes;
        this.hashAlgorithm = new AlgorithmIdentifier(
                certId.withName("hashAlgorithm"));
        this.thisUpdate = (Date)thisUpdate.clone();
        if (nextUpdate != null)
        {
            this.nextUpdate = (Date)nextUpdate.clone();
        }
        this.status = unknown ? 2 : 0;
        parseSingleExtensions(extensions);
    }


    // Single response extensions are ignored
    private void parseSingleExtensions(Asn1Value extensions)
    {
    }
    /**
     * The lookups in OcspResponse compare this byte for byte against recomputed or supplied
     * CertIDs.
     */
    @SuppressWarnings("boxing")
	final byte[] certId;
    final OcspResponse response;
    private final Date thisUpdate;
    private Date nextUpdate;
    @SuppressWarnings("boxing")
	private int revocationReason;
    private Date revocationTime;
    private final AlgorithmIdentifier hashAlgorithm;

    private final int status;

    Date getThisUpdate()
    {
        return (Date)thisUpdate.clone();
    }

    Date getNextUpdate()
    {
        // Returns null only when the constructor received a null nextUpdate.
        if (nextUpdate == null)
        {
            return null;
        }
        return (Date)nextUpdate.clone();
    }

	int getRevocationReason()
    {
        return revocationReason;
    }

    AlgorithmIdentifier getHashAlgorithm()
    {
        return hashAlgorithm;
    }

    /**
     * The revocation time is set only by the revoked constructor, so call this only when the
     * status is 1.
     */
    Date getRevocationTime()
    {
        return (Date)revocationTime.clone();
    }


    public int getStatus()
    {
        return status;
    }
}
