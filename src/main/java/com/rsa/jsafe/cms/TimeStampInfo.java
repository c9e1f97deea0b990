/*
 * Declares read access to the TSTInfo fields of a time-stamp token: the policy, the digest of the
 * stamped data, serial number, time, accuracy, ordering, nonce, authority name and the extensions,
 * queried by OID.
 */
package com.rsa.jsafe.cms;

import com.rsa.jsafe.cert.GeneralName;
import java.math.BigInteger;
import java.util.Date;
import java.util.Set;

/**
 * The TSTInfo of a time-stamp token (RFC 3161).
 */
public interface TimeStampInfo {

    String getPolicyId();

    String getDigestAlgorithm();

    byte[] getDigestValue();

    BigInteger getSerialNumber();

    Date getGenerationTime();

    Accuracy getAccuracy();

    boolean getOrdering();

    BigInteger getNonce();

    GeneralName getAuthorityName();

    Set getCriticalExtensionOIDs();

    Set getNonCriticalExtensionOIDs();

    byte[] getExtensionValue(String oid);

    boolean hasUnsupportedCriticalExtension();
}
