/*
 * Exposes an error answer's status, numeric error code and list of details.
 */
package com.rsa.jsafe.cert.cmp;

import java.util.List;

/**
 * The authority's error answer.
 */
public interface ErrorMessage extends CMPResponseMessage {

    StatusInfo getStatusInfo();

    int getErrorCode();

    List getErrorDetails();
}
