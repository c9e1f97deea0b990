package com.rsa.cryptoj.keys;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Names of the CRL reason codes (RFC 5280 CRLReason), indexed by code; code 7 is not used.
 */
final class RevocationReasons {
    /**
     * Position equals code, so the "unused" entry must stay to keep removeFromCRL at 8 and
     * aACompromise at 10.
     */
    static final List REASON_NAMES = Collections.unmodifiableList(Arrays.asList(new String[] {
        "unspecified", "keyCompromise", "cACompromise", "affiliationChanged", "superseded",
        "cessationOfOperation", "certificateHold", "unused", "removeFromCRL", "privilegeWithdrawn",
        "aACompromise"}));

    private RevocationReasons() {
    }
}
