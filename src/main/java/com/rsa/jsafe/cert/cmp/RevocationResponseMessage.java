package com.rsa.jsafe.cert.cmp;

import com.rsa.jsafe.cert.GeneralName;
import java.math.BigInteger;
import java.util.List;

/**
 * The authority's answer to a revocation request.
 */
public interface RevocationResponseMessage extends CMPResponseMessage {

    /** Names a certificate by its issuer and serial number. */
    interface CertID {

        GeneralName getIssuer();

        BigInteger getSerialNumber();
    }

    /**
     * One StatusInfo per certificate in the revocation request, in the same order.
     */
    List getStatusInfos();

    /** Returns the CertIDs of the revoked certificates. */
    List getRevokedCerts();

    List getCRLs();
}
