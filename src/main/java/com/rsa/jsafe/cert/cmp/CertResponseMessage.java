package com.rsa.jsafe.cert.cmp;

import java.util.List;

/**
 * The authority's answer to a certificate request message.
 */
public interface CertResponseMessage extends CMPResponseMessage {

    List getCACertificates();

    /** Returns the first CertResponse. */
    CertResponse getCertResponse();

    /**
     * Holds every CertResponse; getCertResponse returns only the first.
     */
    List getCertResponseList();
}
