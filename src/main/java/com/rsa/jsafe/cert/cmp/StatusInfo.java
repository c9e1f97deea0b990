package com.rsa.jsafe.cert.cmp;

import java.util.EnumSet;
import java.util.List;

/**
 * A PKIStatusInfo: the status, the status text (a list of Strings, or null) and the failure
 * information (or null).
 */
public class StatusInfo {

    /** The PKIStatus values, in the order of their numbers. */
    public enum Status {
        /**
         * The ordinal is the PKIStatus number: ACCEPTED is 0, WAITING is 3, KEY_UPDATE_WARNING is
         * 6. Reordering changes every value.
         */
        ACCEPTED, GRANTED_WITH_MOD, REJECTION, WAITING, REVOCATION_WARNING, REVOCATION_NOTIFICATION,
        KEY_UPDATE_WARNING
    }

    /** The PKIFailureInfo bits, in the order of their positions. */
    public enum FailureInfo {
        /**
         * Ordinal equals bit position: BAD_ALG is bit 0, BAD_POP bit 9, DUPLICATE_CERT_REQ bit 26.
         * Insert nothing in between.
         */
        BAD_ALG, BAD_MESSAGE_CHECK, BAD_REQUEST, BAD_TIME, BAD_CERT_ID, BAD_DATA_FORMAT, WRONG_AUTHORITY,
        INCORRECT_DATA, MISSING_TIME_STAMP, BAD_POP, CERT_REVOKED, CERT_CONFIRMED, WRONG_INTEGRITY,
        BAD_RECIPIENT_NONCE, TIME_NOT_AVAILABLE, UNACCEPTED_POLICY, UNACCEPTED_EXTENSION,
        ADD_INFO_NOT_AVAILABLE, BAD_SENDER_NONCE, BAD_CERT_TEMPLATE, SIGNER_NOT_TRUSTED,
        TRANSACTION_ID_IN_USE, UNSUPPORTED_VERSION, NOT_AUTHORIZED, SYSTEM_UNAVAIL, SYSTEM_FAILURE,
        DUPLICATE_CERT_REQ
    }

    private final Status status;
    private final List statusString;
    /**
     * Null, not an empty set, when a constructor without failure information was used.
     */
    private final EnumSet<FailureInfo> failureInfo;

    public StatusInfo(Status status) {
        this(status, null, null);
    }

    public StatusInfo(Status status, List statusString) {
        this(status, statusString, null);
    }

    public StatusInfo(Status status, EnumSet<FailureInfo> failureInfo) {
        this(status, null, failureInfo);
    }

    /**
     * The list and set are kept, not copied, so later changes by the caller show here.
     */
    public StatusInfo(Status status, List statusString, EnumSet<FailureInfo> failureInfo) {
        this.status = status;
        this.statusString = statusString;
        this.failureInfo = failureInfo;
    }

    public Status getStatus() {
        return status;
    }

    public List getStatusString() {
        return statusString;
    }

    public EnumSet<FailureInfo> getFailureInfo() {
        return failureInfo;
    }
}
