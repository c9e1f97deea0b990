package com.rsa.jsafe.cert.cmp;

import java.util.List;

/**
 * A request for certificates.
 */
public interface CertRequestMessage extends CMPRequestMessage {

    /** Returns the CertRequests, one or two. */
    List getRequests();
}
