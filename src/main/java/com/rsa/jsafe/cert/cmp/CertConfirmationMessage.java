package com.rsa.jsafe.cert.cmp;

import java.util.List;

/**
 * Confirms the certificates received.
 */
public interface CertConfirmationMessage extends CMPRequestMessage {

    /** Returns the CertStatus of each certificate, at most two. */
    List getCertStatuses();
}
