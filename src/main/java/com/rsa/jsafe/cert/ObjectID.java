/*
 * Wraps an object identifier as its dotted string and gives shared constants for the X.509
 * extensions, access methods and attributes the library names. Equality and hashing use only that
 * string, so two instances built from the same text are interchangeable as map keys or set
 * members, for example in a set of critical extension identifiers.
 */
package com.rsa.jsafe.cert;

/**
 * An object identifier in its dotted form, with the standard identifiers of the X.509
 * extensions, access methods and attributes that the library names.
 */
public class ObjectID {

    public static final ObjectID SUBJECT_DIR_ATTR_EXTN = new ObjectID("2.5.29.9");
    public static final ObjectID SUBJECT_KEY_ID_EXTN = new ObjectID("2.5.29.14");
    public static final ObjectID KEY_USAGE_EXTN = new ObjectID("2.5.29.15");
    public static final ObjectID SUBJECT_ALT_NAME_EXTN = new ObjectID("2.5.29.17");
    public static final ObjectID ISSUER_ALT_NAME_EXTN = new ObjectID("2.5.29.18");
    public static final ObjectID BASIC_CONSTRAINTS_EXTN = new ObjectID("2.5.29.19");
    public static final ObjectID CRL_NUMBER_EXTN = new ObjectID("2.5.29.20");
    public static final ObjectID REASON_EXTN = new ObjectID("2.5.29.21");
    public static final ObjectID INVALIDITY_DATE_EXTN = new ObjectID("2.5.29.24");
    public static final ObjectID DELTA_CRL_INDICATOR_EXTN = new ObjectID("2.5.29.27");
    public static final ObjectID ISSUING_DIST_POINT_EXTN = new ObjectID("2.5.29.28");
    public static final ObjectID CERT_ISSUER_EXTN = new ObjectID("2.5.29.29");
    public static final ObjectID NAME_CONSTRAINTS_EXTN = new ObjectID("2.5.29.30");
    public static final ObjectID CRL_DIST_POINTS_EXTN = new ObjectID("2.5.29.31");
    public static final ObjectID CERT_POLICIES_EXTN = new ObjectID("2.5.29.32");
    public static final ObjectID ANY_POLICY = new ObjectID("2.5.29.32.0");
    public static final ObjectID POLICY_MAPPINGS_EXTN = new ObjectID("2.5.29.33");
    public static final ObjectID AUTH_KEY_ID_EXTN = new ObjectID("2.5.29.35");
    public static final ObjectID POLICY_CONSTRAINTS_EXTN = new ObjectID("2.5.29.36");
    public static final ObjectID EXTENDED_KEY_USAGE_EXTN = new ObjectID("2.5.29.37");
    public static final ObjectID FRESHEST_CRL_EXTN = new ObjectID("2.5.29.46");
    public static final ObjectID INHIBIT_ANY_POLICY_EXTN = new ObjectID("2.5.29.54");
    /**
     * The two information access extensions and the caIssuers access method sit under the PKIX arc
     * 1.3.6.1.5.5.7.
     */
    public static final ObjectID AUTH_INFO_ACCESS_EXTN = new ObjectID("1.3.6.1.5.5.7.1.1");
    public static final ObjectID SUBJECT_INFO_ACCESS_EXTN = new ObjectID("1.3.6.1.5.5.7.1.11");
    public static final ObjectID CA_ISSUERS_ACCESS_METHOD = new ObjectID("1.3.6.1.5.5.7.48.2");
    public static final ObjectID ATTR_TYPE_SIGNING_TIME = new ObjectID("1.2.840.113549.1.9.5");

    private final String oid;

    public ObjectID(String oid) {
        this.oid = oid;
    }

    public boolean equals(Object o) {
        return (o instanceof ObjectID) && oid.equals(((ObjectID) o).oid);
    }

    public int hashCode() {
        return oid.hashCode();
    }

    /**
     * Returns the dotted string unchanged, the form that Der.oid takes to build the DER encoding.
     */
    public String toString() {
        return oid;
    }
}
