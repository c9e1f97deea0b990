/*
 * Records which certificate profile rules a caller lets a new certificate break, as a set of enum
 * items collected once at construction. Callers ask whether any rule is relaxed through isEmpty,
 * or read a copy of the items.
 */
package com.rsa.jsafe.cert;

import java.util.EnumSet;
import java.util.Set;

/**
 * The profile rules a certificate being created is allowed to break.
 */
public class CertComplianceAdjustment {

    /** The rules that can be relaxed. */
    public enum ChangeItem {
        NO_SUBJECT_KEY_ID, NON_CRITICAL_KEY_USAGE, CRITICAL_ISSUER_ALT_NAME, CRITICAL_SUBJECT_DIR_ATTRIBUTE,
        CRITICAL_CRL_DISTRIBUTION_POINT, ALL_NAME_FORM_CONSTRAINTS, CRITICAL_SUBJECT_ALT_NAME,
        NON_CRITICAL_POLICY_MAPPING, MISSING_CERT_POLICY_EXTN, VERSION_NUMBER
    }

    /**
     * EnumSet keeps each item at most once, so passing the same item twice leaves a single entry.
     */
    private final Set<ChangeItem> changeItems = EnumSet.noneOf(ChangeItem.class);

    public CertComplianceAdjustment(ChangeItem... items) {
        for (ChangeItem item : items) {
            changeItems.add(item);
        }
    }

    public boolean isEmpty() {
        return changeItems.isEmpty();
    }

    public Set<ChangeItem> getChangeItems() {
        // Returns a new set, so changes the caller makes don't reach this object; copying an
        // EnumSet works even when it is empty.
        return EnumSet.copyOf(changeItems);
    }
}
