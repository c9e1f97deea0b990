package com.rsa.jsafe.cert.cmp;

import java.util.List;

/**
 * A request to revoke certificates.
 */
public interface RevocationRequestMessage extends CMPRequestMessage {

    /** Returns the RevocationDetails of each certificate. */
    List getRevocationDetails();
}
