/*
 * Converts between extension spec objects and ASN.1 extension structures, in both directions. Each
 * encode method reads its spec's getters in a fixed order, turns each present value into an ASN.1
 * value with a build helper, wraps it with its OID (plus a critical flag for certificate and CRL
 * specs) into an Extension, and collects all of them into one Extensions value. Raw other
 * extensions are decoded and appended last. parseRequestExtensions goes the other way for
 * requests: each parse helper fills the spec from one extension and removes that OID from a shared
 * set of uncovered OIDs. addOtherExtensions must run after all of them so that only unhandled
 * extensions are copied as raw bytes.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.AccessDescription;
import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cert.CertRequestException;
import com.rsa.jsafe.cert.DistributionPoint;
import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.GeneralSubtree;
import com.rsa.jsafe.cert.ObjectID;
import com.rsa.jsafe.cert.X509ExtensionRequestSpec;
import com.rsa.jsafe.cert.X509ExtensionSpec;
import com.rsa.jsafe.crl.X509CRLEntryExtensionSpec;
import com.rsa.jsafe.crl.X509CRLExtensionSpec;

import java.io.IOException;
import java.lang.reflect.Array;
import java.security.cert.PolicyQualifierInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CertExtensionCodec {

    /**
     * parseKeyUsage pads any decoded bit array shorter than this up to this many entries, with the
     * new entries false; longer arrays are kept unchanged.
     */
    private static final int KEY_USAGE_LENGTH = 9; // length of standard KeyUsage

    /**
     * a_len uses the same coding parseBasicConstraints produces: -1 means not a CA,
     * Integer.MAX_VALUE means a CA with no path limit, and any other value means a CA with that
     * path length. For example, 2 gives {TRUE, 2}, Integer.MAX_VALUE gives {TRUE, null}, and -1
     * gives {null, null}. A false cA is passed as null, like every other absent field here, rather
     * than as Boolean.FALSE.
     */
    private static Asn1Value buildBasicConstraints(int a_len) {
        boolean a_isca = (a_len == -1) ? false
            : true;
        Integer a_path = (a_len == -1)
            || (a_len == Integer.MAX_VALUE) ? null
            : new Integer(a_len);
        Object[] a_cons = new Object[] { (a_isca ? Boolean.TRUE : null),
            a_path };
        return Asn1Util.create("BasicConstraints", a_cons);
    }

    /**
     * The parameter order (inhibit, require) is the reverse of the field order: require goes into
     * the first slot and inhibit into the second. -1 in either parameter leaves that field out, so
     * inhibit 0 with require -1 gives {null, 0}.
     */
    private static Asn1Value buildPolicyConstraints(int a_inhibit, int a_require) {
        Integer a_req_val = a_require == -1 ? null
            : new Integer(a_require);
        Integer a_inhibit_val = a_inhibit == -1 ? null
            : new Integer(a_inhibit);
        Object[] a_cons = new Object[] { a_req_val, a_inhibit_val };
        return Asn1Util.create("PolicyConstraints", a_cons);
    }

    /**
     * Used only by encodeRequestExtensions, so every extension it builds has no critical flag. The
     * value is first turned into its encoding with Asn1Util.encode, so the Extension carries the
     * encoded bytes rather than the structure itself.
     */
    private static Asn1Value buildExtension(ObjectIdentifier2 a_oid, Asn1Value a_value) {
        Object[] a_ext = new Object[] { a_oid.getOid(), null,
            Asn1Util.encode(a_value) };
        return Asn1Util.create("Extension", a_ext);
    }

    /**
     * A false flag becomes null, so the critical field is left out; only true is written, as
     * Boolean.TRUE. The certificate and CRL encoders call this with the flag looked up from their
     * spec's critical OID set.
     */
    private static Asn1Value buildCriticalExtension(ObjectIdentifier2 a_oid,
        boolean a_critical, Asn1Value a_value) {
        Object[] a_ext = null;
        if (!a_critical) {
            a_ext = new Object[] { a_oid.getOid(), null, Asn1Util.encode(a_value) };
        } else {
            a_ext = new Object[] { a_oid.getOid(), Boolean.TRUE,
                Asn1Util.encode(a_value) };
        }
        return Asn1Util.create("Extension", a_ext);
    }

    /**
     * Builds the Extensions for a certificate request, in the order of the if blocks below. Apart
     * from the decoded other extensions, none of the entries is marked critical. A spec with
     * nothing set gives an empty Extensions sequence. parseRequestExtensions is the matching
     * reader.
     */
    public static Asn1Value encodeRequestExtensions(
        final X509ExtensionRequestSpec a_req) {

        List a_encodings = new ArrayList();

        // The specified flag is needed because -1, the value that would otherwise mark "absent",
        // is itself a meaningful basic constraints value: not a CA.
        if (a_req.isBasicConstraintsSpecified()) {
            Asn1Value a_enc = buildBasicConstraints(a_req
                .getBasicConstraints());
            a_encodings.add(buildExtension(ObjectIdentifier.BASIC_CONSTRAINTS, a_enc));
        }

        // -1 marks inhibitAnyPolicy as unset; 0 is a real value and is written.
        if (a_req.getInhibitAnyPolicy() != -1) {
            Integer a_value = new Integer(a_req.getInhibitAnyPolicy());
            Asn1Value a_enc = Asn1Util.create("InhibitAnyPolicy", a_value);
            a_encodings.add(buildExtension(ObjectIdentifier.INHIBIT_ANY_POLICY, a_enc));
        }

        // Both values share one PolicyConstraints extension, which is left out only when both are
        // -1.
        if (a_req.getInhibitPolicyMapping() != -1
            || a_req.getRequireExplicitPolicy() != -1) {
            Asn1Value a_enc = buildPolicyConstraints(
                a_req.getInhibitPolicyMapping(), a_req
                    .getRequireExplicitPolicy());
            a_encodings.add(buildExtension(ObjectIdentifier.POLICY_CONSTRAINTS, a_enc));
        }

        if (a_req.getPolicyMappings() != null) {
            Asn1Value a_enc = buildPolicyMappings(a_req.getPolicyMappings());
            a_encodings.add(buildExtension(ObjectIdentifier.POLICY_MAPPINGS, a_enc));
        }

        if (a_req.getCertificatePolicies() != null) {
            Asn1Value a_enc = buildCertificatePolicies(a_req
                .getCertificatePolicies());
            a_encodings.add(buildExtension(ObjectIdentifier.CERTIFICATE_POLICIES, a_enc));
        }

        if (a_req.getExtendedKeyUsage() != null) {
            Asn1Value a_enc = buildExtKeyUsage(a_req.getExtendedKeyUsage());
            a_encodings.add(buildExtension(ObjectIdentifier.EXTENDED_KEY_USAGE, a_enc));
        }

        boolean[] a_key_usage = a_req.getKeyUsage();
        if (a_key_usage != null) {
            Asn1Value a_enc = Asn1Util.create("KeyUsage", a_key_usage);
            a_encodings.add(buildExtension(ObjectIdentifier.KEY_USAGE, a_enc));
        }

        // Name constraints are written only when at least one of the two lists is non-empty. A null or
        // empty list becomes an absent field in buildNameConstraints.
        if (!isEmpty(a_req.getNameConstraintsExcluded())
            || !isEmpty(a_req.getNameConstraintsPermitted())) {
            Asn1Value a_enc = buildNameConstraints(a_req
                .getNameConstraintsPermitted(), a_req
                .getNameConstraintsExcluded());
            a_encodings.add(buildExtension(ObjectIdentifier.NAME_CONSTRAINTS, a_enc));
        }

        if (a_req.getSubjectAlternativeNames() != null) {
            Asn1Value a_enc = buildSubjectAltNames(a_req
                .getSubjectAlternativeNames());
            a_encodings.add(buildExtension(ObjectIdentifier.SUBJECT_ALT_NAME, a_enc));
        }

        List a_subj_dir_attrs = a_req.getSubjectDirectoryAttributes();
        if (a_subj_dir_attrs != null) {
            Asn1Value a_enc = buildSubjectDirectoryAttributes(a_subj_dir_attrs);
            a_encodings.add(buildExtension(ObjectIdentifier.SUBJECT_DIRECTORY_ATTRIBUTES, a_enc));
        }

        // Each other extension is a complete DER Extension, including its own critical flag. It is
        // decoded so it can be placed in the same sequence, and it keeps its original criticality.
        // Bytes that do not decode as an Extension make Asn1Util.decode fail here.
        List a_opts = a_req.getOtherExtensions();
        if (a_opts != null) {
            Iterator a_iter = a_opts.iterator();
            while (a_iter.hasNext()) {
                byte[] a_enc = (byte[]) a_iter.next();
                a_encodings.add(Asn1Util.decode("Extension", a_enc, 0));
            }
        }

        Asn1Value a_encoding = Asn1Util.create("Extensions", a_encodings);
        return a_encoding;
    }

    /**
     * Builds the Extensions for a certificate. Unlike the request encoder, it looks up each
     * extension's critical flag in the spec's critical OID set, writes key usage first, and also
     * covers key identifiers, issuer alternative names, CRL distribution points, freshest CRL and
     * the two information access extensions. The set is called without a null check whenever any
     * extension is built.
     */
    public static Asn1Value encodeExtensions(final X509ExtensionSpec a_req) {
        List a_encodings = new ArrayList();
        // Each lookup uses an ObjectID constant from this set, while the extension is written with
        // the matching ObjectIdentifier constant. Each pair must name the same extension, or the
        // critical flag is lost.
        final Set a_crit_set = a_req.getCriticalExtOIDS();

        final boolean[] a_key_usage = a_req.getKeyUsage();
        if (a_key_usage != null) {
            final Asn1Value a_enc = Asn1Util.create("KeyUsage", a_key_usage);
            a_encodings.add(buildCriticalExtension(ObjectIdentifier.KEY_USAGE,
                a_crit_set.contains(ObjectID.KEY_USAGE_EXTN), a_enc));
        }

        if (a_req.isBasicConstraintsSpecified()) {
            Asn1Value a_enc = buildBasicConstraints(a_req
                .getBasicConstraints());
            a_encodings.add(buildCriticalExtension(ObjectIdentifier.BASIC_CONSTRAINTS, a_crit_set
                .contains(ObjectID.BASIC_CONSTRAINTS_EXTN), a_enc));
        }

        if (a_req.getInhibitAnyPolicy() != -1) {
            final Integer a_value = new Integer(a_req.getInhibitAnyPolicy());
            final Asn1Value a_enc = Asn1Util.create("InhibitAnyPolicy", a_value);
            a_encodings.add(buildCriticalExtension(ObjectIdentifier.INHIBIT_ANY_POLICY, a_crit_set
                .contains(ObjectID.INHIBIT_ANY_POLICY_EXTN), a_enc));
        }

        if (a_req.getInhibitPolicyMapping() != -1
            || a_req.getRequireExplicitPolicy() != -1) {
            Asn1Value a_enc = buildPolicyConstraints(
                a_req.getInhibitPolicyMapping(), a_req
                    .getRequireExplicitPolicy());
            a_encodings.add(buildCriticalExtension(ObjectIdentifier.POLICY_CONSTRAINTS, a_crit_set
                .contains(ObjectID.POLICY_CONSTRAINTS_EXTN), a_enc));
        }

        if (a_req.getPolicyMappings() != null) {
            Asn1Value a_enc = buildPolicyMappings(a_req.getPolicyMappings());
            a_encodings.add(buildCriticalExtension(ObjectIdentifier.POLICY_MAPPINGS, a_crit_set
                .contains(ObjectID.POLICY_MAPPINGS_EXTN), a_enc));
        }

        if (a_req.getCertificatePolicies() != null) {
            final Asn1Value a_enc = buildCertificatePolicies(a_req
                .getCertificatePolicies());
            a_encodings.add(buildCriticalExtension(ObjectIdentifier.CERTIFICATE_POLICIES, a_crit_set
                .contains(ObjectID.CERT_POLICIES_EXTN), a_enc));
        }

        if (a_req.getExtendedKeyUsage() != null) {
            final Asn1Value a_enc = buildExtKeyUsage(a_req
                .getExtendedKeyUsage());

            a_encodings.add(buildCriticalExtension(ObjectIdentifier.EXTENDED_KEY_USAGE, a_crit_set
                .contains(ObjectID.EXTENDED_KEY_USAGE_EXTN), a_enc));
        }

        if (!isEmpty(a_req.getNameConstraintsExcluded())
            || !isEmpty(a_req.getNameConstraintsPermitted())) {
            Asn1Value a_enc = buildNameConstraints(a_req
                .getNameConstraintsPermitted(), a_req
                .getNameConstraintsExcluded());

            a_encodings.add(buildCriticalExtension(ObjectIdentifier.NAME_CONSTRAINTS, a_crit_set
                .contains(ObjectID.NAME_CONSTRAINTS_EXTN), a_enc));
        }

        if (a_req.getSubjectAlternativeNames() != null) {
            final Asn1Value a_enc = buildSubjectAltNames(a_req
                .getSubjectAlternativeNames());

            a_encodings.add(buildCriticalExtension(ObjectIdentifier.SUBJECT_ALT_NAME, a_crit_set
                .contains(ObjectID.SUBJECT_ALT_NAME_EXTN), a_enc));
        }

        List a_subj_dir_attrs = a_req.getSubjectDirectoryAttributes();
        if (a_subj_dir_attrs != null) {
            Asn1Value a_enc = buildSubjectDirectoryAttributes(a_subj_dir_attrs);
            a_encodings.add(buildCriticalExtension(ObjectIdentifier.SUBJECT_DIRECTORY_ATTRIBUTES, a_crit_set
                .contains(ObjectID.SUBJECT_DIR_ATTR_EXTN), a_enc));
        }

        // The authority key identifier supplies its own ASN.1 value through getASN1Value, so no
        // build step is needed.
        if (a_req.getAuthorityKeyIdentifier() != null) {
            a_encodings.add(buildCriticalExtension(
                ObjectIdentifier.AUTHORITY_KEY_ID,
                a_crit_set
                    .contains(ObjectID.AUTH_KEY_ID_EXTN),
                a_req.getAuthorityKeyIdentifier()
                    .getASN1Value()));
        }

        if (a_req.getSubjectKeyIdentifier() != null) {
            // The cast to Object makes Asn1Util.create treat the identifier as one value rather
            // than as an array of field values.
            Asn1Value a_enc = Asn1Util.create("SubjectKeyIdentifier", (Object) a_req
                .getSubjectKeyIdentifier());
            a_encodings.add(buildCriticalExtension(ObjectIdentifier.SUBJECT_KEY_ID,
                a_crit_set.contains(ObjectID.SUBJECT_KEY_ID_EXTN), a_enc));
        }

        if (a_req.getIssuerAlternativeNames() != null) {
            final Asn1Value a_enc = buildIssuerAltNames(a_req
                .getIssuerAlternativeNames());
            a_encodings.add(buildCriticalExtension(ObjectIdentifier.ISSUER_ALT_NAME, a_crit_set
                .contains(ObjectID.ISSUER_ALT_NAME_EXTN), a_enc));
        }

        if (a_req.getCrlDistributionPoint() != null) {
            Asn1Value a_enc = buildCRLDistributionPoints(a_req
                .getCrlDistributionPoint());
            a_encodings.add(buildCriticalExtension(ObjectIdentifier.CRL_DISTRIBUTION_POINTS, a_crit_set
                .contains(ObjectID.CRL_DIST_POINTS_EXTN), a_enc));
        }

        if (a_req.getFreshestCRL() != null) {
            Asn1Value a_enc = buildFreshestCRL(a_req.getFreshestCRL());
            a_encodings.add(buildCriticalExtension(ObjectIdentifier.FRESHEST_CRL, a_crit_set
                .contains(ObjectID.FRESHEST_CRL_EXTN), a_enc));
        }

        if (a_req.getAuthorityAccessInformation() != null) {
            Asn1Value a_enc = buildAuthorityInfoAccess(a_req
                .getAuthorityAccessInformation());
            a_encodings.add(buildCriticalExtension(ObjectIdentifier.AUTHORITY_INFO_ACCESS, a_crit_set
                .contains(ObjectID.AUTH_INFO_ACCESS_EXTN), a_enc));
        }

        if (a_req.getSubjectAccessInformation() != null) {
            Asn1Value a_enc = buildSubjectInfoAccess(a_req
                .getSubjectAccessInformation());
            a_encodings.add(buildCriticalExtension(ObjectIdentifier.SUBJECT_INFO_ACCESS, a_crit_set
                .contains(ObjectID.SUBJECT_INFO_ACCESS_EXTN), a_enc));
        }

        // As in the request encoder, these bytes carry their own critical flag; the critical OID
        // set is not consulted for them.
        List a_opts = a_req.getOtherExtensions();
        if (a_opts != null) {
            Iterator a_iter = a_opts.iterator();
            while (a_iter.hasNext()) {
                byte[] a_enc = (byte[]) a_iter.next();
                a_encodings.add(Asn1Util.decode("Extension", a_enc, 0));
            }
        }
        Asn1Value a_enc = Asn1Util.create("Extensions", a_encodings);
        return a_enc;
    }

    /**
     * Builds CRL entry extensions in this order: invalidity date, reason code, certificate issuer,
     * then the raw other extensions. Each flag comes from the entry spec's critical OID set.
     */
    public static Asn1Value encodeCRLEntryExtensions(
        final X509CRLEntryExtensionSpec a_req) {

        List a_encodings = new ArrayList();

        final Set a_crit_set = a_req.getCriticalExtOIDS();

        if (a_req.getInvalidityDate() != null) {
            // The invalidity date is passed directly as a GeneralizedTime value, without an
            // Asn1Util.create step.
            GeneralizedTime a_enc = new GeneralizedTime(a_req
                .getInvalidityDate());

            a_encodings.add(buildCriticalExtension(ObjectIdentifier.INVALIDITY_DATE, a_crit_set
                .contains(ObjectID.INVALIDITY_DATE_EXTN), a_enc));

        }

        // -1 marks the reason as unset; any other code, including 0, is written as a CRLReason
        // value.
        if (a_req.getCRLReason() != -1) {
            Integer a_reason = new Integer(a_req.getCRLReason());

            Asn1Value a_enc = Asn1Util.create("CRLReason", a_reason);
            a_encodings.add(buildCriticalExtension(ObjectIdentifier.CRL_REASON, a_crit_set
                .contains(ObjectID.REASON_EXTN), a_enc));
        }

        if (a_req.getCertificateIssuers() != null) {
            Asn1Value a_enc = buildCertificateIssuer(a_req
                .getCertificateIssuers());
            a_encodings.add(buildCriticalExtension(ObjectIdentifier.CERTIFICATE_ISSUER, a_crit_set
                .contains(ObjectID.CERT_ISSUER_EXTN), a_enc));
        }

        List a_opts = a_req.getOtherExtensions();
        if (a_opts != null) {
            Iterator a_iter = a_opts.iterator();
            while (a_iter.hasNext()) {
                byte[] a_enc = (byte[]) a_iter.next();
                a_encodings.add(Asn1Util.decode("Extension", a_enc, 0));
            }
        }

        Asn1Value a_encoding = Asn1Util.create("Extensions", a_encodings);
        return a_encoding;
    }

    /**
     * Builds CRL-level extensions, following the same pattern as encodeExtensions. Values that
     * already carry an ASN.1 form (authority key id, issuing distribution point) are used through
     * getASN1Value, and the two number values go straight to Asn1Util.create.
     */
    public static Asn1Value encodeCRLExtensions(final X509CRLExtensionSpec a_req) {
        List a_encodings = new ArrayList();
        final Set a_crit_set = a_req.getCriticalExtOIDS();

        if (a_req.getAuthKeyId() != null) {
            a_encodings.add(buildCriticalExtension(
                ObjectIdentifier.AUTHORITY_KEY_ID,
                a_crit_set
                    .contains(ObjectID.AUTH_KEY_ID_EXTN),
                a_req.getAuthKeyId().getASN1Value()));
        }

        // The base CRL number is written under the delta CRL indicator OID, so setting it is what
        // adds that extension.
        if (a_req.getBaseCRLNumber() != null) {
            Asn1Value a_enc = Asn1Util.create("BaseCRLNumber", a_req
                .getBaseCRLNumber());
            a_encodings.add(buildCriticalExtension(ObjectIdentifier.DELTA_CRL_INDICATOR, a_crit_set
                .contains(ObjectID.DELTA_CRL_INDICATOR_EXTN), a_enc));
        }

        if (a_req.getCRLNumber() != null) {
            Asn1Value a_enc = Asn1Util.create("CRLNumber", a_req.getCRLNumber());

            a_encodings.add(buildCriticalExtension(ObjectIdentifier.CRL_NUMBER, a_crit_set
                .contains(ObjectID.CRL_NUMBER_EXTN), a_enc));
        }

        if (a_req.getFreshestCRL() != null) {
            Asn1Value a_enc = buildFreshestCRL(a_req.getFreshestCRL());
            a_encodings.add(buildCriticalExtension(ObjectIdentifier.FRESHEST_CRL, a_crit_set
                .contains(ObjectID.FRESHEST_CRL_EXTN), a_enc));
        }

        if (a_req.getAuthorityAccessInformation() != null) {
            Asn1Value a_enc = buildAuthorityInfoAccess(a_req
                .getAuthorityAccessInformation());
            a_encodings.add(buildCriticalExtension(ObjectIdentifier.AUTHORITY_INFO_ACCESS, a_crit_set
                .contains(ObjectID.AUTH_INFO_ACCESS_EXTN), a_enc));
        }

        if (a_req.getIssuerAlternativeNames() != null) {
            final Asn1Value a_enc = buildIssuerAltNames(a_req
                .getIssuerAlternativeNames());
            a_encodings.add(buildCriticalExtension(ObjectIdentifier.ISSUER_ALT_NAME, a_crit_set
                .contains(ObjectID.ISSUER_ALT_NAME_EXTN), a_enc));
        }

        // The issuing distribution point object supplies its own ASN.1 value, so nothing is built
        // here.
        if (a_req.getIssuingDistributionPoint() != null) {
            Asn1Value a_enc = a_req.getIssuingDistributionPoint()
                .getASN1Value();

            a_encodings.add(buildCriticalExtension(ObjectIdentifier.ISSUING_DISTRIBUTION_POINT, a_crit_set
                .contains(ObjectID.ISSUING_DIST_POINT_EXTN), a_enc));
        }

        List a_opts = a_req.getOtherExtensions();
        if (a_opts != null) {
            Iterator a_iter = a_opts.iterator();
            while (a_iter.hasNext()) {
                byte[] a_enc = (byte[]) a_iter.next();
                a_encodings.add(Asn1Util.decode("Extension", a_enc, 0));
            }
        }

        Asn1Value a_encoding = Asn1Util.create("Extensions", a_encodings);
        return a_encoding;
    }

    /**
     * Each GeneralName is decoded back from its own encoding into an Asn1Value, so it can sit as
     * an element of the CertificateIssuer sequence. The alternative-name, access-description,
     * distribution-point and attribute builders use the same decode-then-create pattern. An empty
     * list gives an empty sequence.
     */
    private static Asn1Value buildCertificateIssuer(final List a_issuers) {
        Object[] a_gns = new Object[a_issuers.size()];
        for (int i = 0; i < a_issuers.size(); i++) {
            GeneralName a_name = (GeneralName) a_issuers.get(i);
            a_gns[i] = Asn1Util.decode("GeneralName",
                a_name.getEncoded(), 0);
        }
        return Asn1Util.create("CertificateIssuer", a_gns);
    }

    /**
     * A null or empty list becomes an absent field, not an empty sequence. The callers only reach here
     * when at least one list is non-empty.
     */
    private static Asn1Value buildNameConstraints(final List a_permitted,
        final List a_excluded) {

        // Slot 0 holds the permitted subtrees and slot 1 the excluded ones, the same positions
        // parseNameConstraints reads.
        Object[] a_val = new Object[2];
        if (isEmpty(a_permitted)) {
            a_val[0] = null;
        } else {
            a_val[0] = buildNameConstraintSubtrees(a_permitted);
        }
        if (isEmpty(a_excluded)) {
            a_val[1] = null;
        } else {
            a_val[1] = buildNameConstraintSubtrees(a_excluded);
        }
        return Asn1Util.create("NameConstraints", a_val);
    }

    /** A name constraint list that is null or empty is left out. */
    private static boolean isEmpty(final List a_list) {
        return a_list == null || a_list.isEmpty();
    }

    /**
     * The map goes from policy ObjectID to a list of PolicyQualifierInfo, or to null. Entries are
     * written in the map's key iteration order, so a HashMap, such as the one
     * parseCertificatePolicies builds, gives no fixed order. A null list leaves the qualifiers
     * field out. An empty list gives a zero-length array instead.
     */
    private static Asn1Value buildCertificatePolicies(final Map a_policies) {
        Object a_pol_info[] = new Object[a_policies.size()];
        Iterator a_iter = a_policies.keySet().iterator();
        int a_count = 0;
        while (a_iter.hasNext()) {
            ObjectID a_poid = (ObjectID) a_iter.next();
            List a_qualifiers = (List) a_policies.get(a_poid);
            Object a_qualifier_info[] = null;
            if (a_qualifiers != null) {
                a_qualifier_info = new Object[a_qualifiers.size()];
                for (int i = 0; i < a_qualifiers.size(); i++) {
                    PolicyQualifierInfo a_qualifier = (PolicyQualifierInfo) a_qualifiers
                        .get(i);
                    a_qualifier_info[i] = Asn1Util.decode("PolicyQualifierInfo",
                        a_qualifier.getEncoded(), 0);
                }
            }
            // Each PolicyInformation is a pair: the policy OID in string form, then the qualifier
            // array or null.
            a_pol_info[a_count++] = new Object[] {
                a_poid.toString(), a_qualifier_info };
        }
        return Asn1Util.create("CertificatePolicies", a_pol_info);
    }

    /**
     * Reads request extensions back into a spec, as the reverse of encodeRequestExtensions. Only
     * Asn1Exception is converted, including the one parseCertificatePolicies throws for a bad
     * qualifier, and it becomes a CertRequestException with a fixed message and no cause attached.
     * Other runtime exceptions, such as a failed cast on an unexpected value type, pass through
     * unchanged.
     */
    public static X509ExtensionRequestSpec parseRequestExtensions(
        final ExtensionMap a_extension_map) throws CertRequestException {
        X509ExtensionRequestSpec a_spec = new X509ExtensionRequestSpec();

        // The copy lets the parse helpers remove handled OIDs without changing the map's own set.
        // LinkedHashSet keeps the map's order, so the leftover extensions are added in that order.
        LinkedHashSet a_uncovered = new LinkedHashSet(a_extension_map
            .getOids());
        /*
         * extensions not handled by the parse methods stay in the set and are
         * appended to the other extensions.
         */
        try {
            // Each parse helper reads and removes only its own OID, so their order among
            // themselves does not affect the result. Only addOtherExtensions has to come after all
            // of them.
            parseBasicConstraints(a_extension_map, a_spec, a_uncovered);

            parseInhibitAnyPolicy(a_extension_map, a_spec, a_uncovered);

            parsePolicyConstraints(a_extension_map, a_spec, a_uncovered);

            parseKeyUsage(a_extension_map, a_spec, a_uncovered);
            parseExtendedKeyUsage(a_extension_map, a_spec, a_uncovered);
            parseNameConstraints(a_extension_map, a_spec, a_uncovered);
            parseSubjectAltNames(a_extension_map, a_spec, a_uncovered);
            parseSubjectDirectoryAttributes(a_extension_map, a_spec,
                a_uncovered);
            parseCertificatePolicies(a_extension_map, a_spec, a_uncovered);
            parsePolicyMappings(a_extension_map, a_spec, a_uncovered);
            /*
             * add all non supported extensions to the request spec
             */
            addOtherExtensions(a_extension_map, a_spec, a_uncovered);
        } catch (Asn1Exception a_ex) {
            throw new CertRequestException(
                "Invalid extension value encountered.");
        }
        return a_spec;
    }

    /**
     * For each OID still uncovered, stores the full encoded entry from the map, with OID, critical
     * flag and value. This is the same Extension form the encoders decode from getOtherExtensions,
     * so an unhandled extension keeps its critical flag through a round trip.
     */
    private static void addOtherExtensions(ExtensionMap a_map,
        X509ExtensionRequestSpec a_spec, Set a_uncovered) {
        Iterator a_iter = a_uncovered.iterator();
        while (a_iter.hasNext()) {
            ObjectIdentifier2 a_oid = (ObjectIdentifier2) a_iter.next();
            a_spec.addOtherExtension(a_map.getEntry(a_oid).getEncoded());
        }
    }

    /**
     * Builds the same structure as buildAuthorityInfoAccess; only the ASN.1 type name differs.
     */
    private static Asn1Value buildSubjectInfoAccess(
        final List a_access_descriptions) {
        Object[] a_descr = new Object[a_access_descriptions.size()];
        for (int i = 0; i < a_access_descriptions.size(); i++) {
            final AccessDescription a_access = (AccessDescription) a_access_descriptions
                .get(i);
            a_descr[i] = Asn1Util.decode("AccessDescription", a_access
                .getEncoded(), 0);
        }
        return Asn1Util.create("SubjectInfoAccessSyntax", a_descr);
    }

    /**
     * Each mapping element is a pair of OIDs. Both are converted through toString into ObjectID,
     * and each pair is stored as a two-entry list, the shape buildPolicyMappings reads back. A
     * present but empty sequence still sets an empty list and removes the OID.
     */
    private static void parsePolicyMappings(ExtensionMap a_map,
        X509ExtensionRequestSpec a_spec, Set a_uncovered) {
        Asn1Value a_pm = a_map.getSequence(ObjectIdentifier.POLICY_MAPPINGS);
        if (a_pm != null) {
            List a_mappings = new ArrayList();
            for (int i = 0; i < a_pm.size(); i++) {
                Asn1Value a_policy_mapping = a_pm.elementAt(i);
                // Index 0 gets the first OID of the pair and index 1 the second, in the same
                // positions buildPolicyMappings reads with get(0) and get(1).
                final List a_idPair = new ArrayList(2);
                a_idPair.add(0, new ObjectID(a_policy_mapping.elementAt(0)
                    .toString()));
                a_idPair.add(1, new ObjectID(a_policy_mapping.elementAt(1)
                    .toString()));
                a_mappings.add(a_idPair);
            }
            a_spec.setPolicyMappings(a_mappings);
            a_uncovered.remove(ObjectIdentifier.POLICY_MAPPINGS);
        }

    }

    /**
     * Identical to buildFreshestCRL except for the ASN.1 type name; both decode each
     * DistributionPoint's encoding into an element.
     */
    private static Asn1Value buildCRLDistributionPoints(
        final List a_crl_dist_points) {
        Object[] a_dps = new Object[a_crl_dist_points.size()];
        for (int i = 0; i < a_crl_dist_points.size(); i++) {
            DistributionPoint a_dp = (DistributionPoint) a_crl_dist_points
                .get(i);
            a_dps[i] = Asn1Util.decode("DistributionPoint", a_dp.getEncoded(), 0);
        }
        return Asn1Util.create("CRLDistributionPoints", a_dps);
    }

    /**
     * Builds a HashMap from policy ObjectID to its qualifiers. When the qualifiers field is
     * absent, the value is null, which buildCertificatePolicies turns back into an absent field.
     * Each qualifier is re-encoded and parsed by java.security.cert.PolicyQualifierInfo. Its
     * IOException is rethrown as Asn1Exception so that parseRequestExtensions reports it as an
     * invalid extension.
     */
    private static void parseCertificatePolicies(ExtensionMap a_map,
        X509ExtensionRequestSpec a_spec, Set a_uncovered) {
        Asn1Value a_cp = a_map.getSequence(ObjectIdentifier.CERTIFICATE_POLICIES);
        if (a_cp != null) {
            Map a_policies = new HashMap();
            for (int a_ind = 0; a_ind < a_cp.size(); a_ind++) {
                Asn1Value a_policyInfo = a_cp.elementAt(a_ind);
                // The first element of each PolicyInformation is expected to be the policy OID;
                // any other type fails this cast.
                ObjectIdentifier2 a_id = (ObjectIdentifier2) a_policyInfo
                    .elementAt(0);
                Asn1Value a_qualifiers = a_policyInfo.elementAt(1);
                if (a_qualifiers == null) {
                    ObjectID a_o = new ObjectID(a_id.toString());
                    a_policies.put(a_o, null);
                } else {
                    List a_infos = new ArrayList();
                    for (int j = 0; j < a_qualifiers.size(); j++) {
                        try {
                            PolicyQualifierInfo a_info = new PolicyQualifierInfo(
                                Asn1Util.encode(a_qualifiers.elementAt(j)));
                            a_infos.add(a_info);
                        } catch (IOException a_ex) {
                            throw new Asn1Exception(
                                "Invalid encoding of PolicyQualifierInfo", a_ex);
                        }
                    }
                    a_policies.put(new ObjectID(a_id.toString()), a_infos);
                }
            }
            a_spec.setCertificatePolicies(a_policies);
            a_uncovered.remove(ObjectIdentifier.CERTIFICATE_POLICIES);
        }
    }

    /**
     * Decodes each Attribute's encoding into an element of the SubjectDirectoryAttributes
     * sequence, keeping the list order.
     */
    private static Asn1Value buildSubjectDirectoryAttributes(
        final List a_attributes) {
        Object[] a_val = new Object[a_attributes.size()];
        for (int i = 0; i < a_attributes.size(); i++) {
            Attribute a_attr = (Attribute) a_attributes.get(i);
            a_val[i] = Asn1Util
                .decode("Attribute", a_attr.getEncoded(), 0);

        }
        return Asn1Util.create("SubjectDirectoryAttributes", a_val);
    }

    /**
     * Each attribute element is wrapped in AttributeValue, and its type OID and values are read
     * from there. The type OID is converted through its string form into ObjectID, giving the
     * Attribute objects that buildSubjectDirectoryAttributes encodes again.
     */
    private static void parseSubjectDirectoryAttributes(ExtensionMap a_map,
        X509ExtensionRequestSpec a_spec, Set a_uncovered) {
        Asn1Value a_ca = a_map.getSequence(ObjectIdentifier.SUBJECT_DIRECTORY_ATTRIBUTES);
        if (a_ca != null) {
            List a_attributes = new ArrayList();
            for (int a_ind_of_attr = 0; a_ind_of_attr < a_ca.size(); a_ind_of_attr++) {
                /*
                 * for each attribute we have algorithm identifier (OID) and set
                 * of attribute values.
                 */
                Asn1Value a_attr = a_ca.elementAt(a_ind_of_attr);

                AttributeValue a_attr_val = new AttributeValue(a_attr, false);

                Attribute a_new_attr = new Attribute(new ObjectID(a_attr_val
                    .getType().getOid().toString()), a_attr_val.getValues());

                a_attributes.add(a_new_attr);
            }
            a_spec.setSubjectDirectoryAttributes(a_attributes);
            a_uncovered.remove(ObjectIdentifier.SUBJECT_DIRECTORY_ATTRIBUTES);
        }
    }

    /**
     * Each ObjectID in the list is written in string form, keeping the list order.
     * parseExtendedKeyUsage gives the reverse mapping.
     */
    private static Asn1Value buildExtKeyUsage(final List a_shortcuts) {
        Object[] a_val = new Object[a_shortcuts.size()];
        for (int i = 0; i < a_shortcuts.size(); i++) {
            a_val[i] = ((ObjectID) a_shortcuts.get(i)).toString();
        }
        return Asn1Util.create("ExtKeyUsageSyntax", a_val);
    }

    /**
     * Each GeneralName element is encoded back to bytes and parsed by the GeneralName constructor,
     * the reverse of the decode step in buildSubjectAltNames. Element order is kept.
     */
    private static void parseSubjectAltNames(ExtensionMap a_map,
        X509ExtensionRequestSpec a_spec, Set a_uncovered) {
        Asn1Value a_san = a_map.getSequence(ObjectIdentifier.SUBJECT_ALT_NAME);
        if (a_san != null) {
            List a_alt_names = new ArrayList();
            for (int i = 0; i < a_san.size(); i++) {
                Asn1Value a_val = a_san.elementAt(i);
                GeneralName a_name = new GeneralName(Asn1Util.encode(a_val));
                a_alt_names.add(a_name);

            }
            a_spec.setSubjectAlternativeNames(a_alt_names);
            a_uncovered.remove(ObjectIdentifier.SUBJECT_ALT_NAME);
        }
    }

    /**
     * Same structure as buildCRLDistributionPoints, written under the FreshestCRL type name.
     */
    private static Asn1Value buildFreshestCRL(final List a_crl_dist_points) {
        Object[] a_dps = new Object[a_crl_dist_points.size()];
        for (int i = 0; i < a_crl_dist_points.size(); i++) {
            DistributionPoint a_dp = (DistributionPoint) a_crl_dist_points
                .get(i);
            a_dps[i] = Asn1Util.decode("DistributionPoint", a_dp.getEncoded(), 0);
        }
        return Asn1Util.create("FreshestCRL", a_dps);
    }

    /**
     * Both lists are created even when a field is absent, so the spec receives empty lists rather
     * than null. The encoders' isEmpty check treats empty and null the same, so a round trip still
     * leaves the field out. A missing minimum becomes 0 and a missing maximum -1, the values
     * buildNameConstraintSubtrees turns back into absent fields. For example, a subtree with only
     * a base gives (base, 0, -1), and one with minimum 2 and maximum 5 gives (base, 2, 5).
     */
    private static void parseNameConstraints(ExtensionMap a_map,
        X509ExtensionRequestSpec a_spec, Set a_uncovered) {
        Asn1Value a_nc = a_map.getSequence(ObjectIdentifier.NAME_CONSTRAINTS);
        if (a_nc != null) {
            List a_permitted = new ArrayList();
            List a_excluded = new ArrayList();
            // Element 0 is the permitted list and element 1 the excluded list, matching the slots
            // buildNameConstraints fills.
            Asn1Value a_perm = a_nc.elementAt(0);
            if (a_perm != null) {
                for (int i = 0; i < a_perm.size(); i++) {
                    Asn1Value a_subtree = a_perm.elementAt(i);
                    Asn1Value a_base = a_subtree.elementAt(0);
                    Asn1Integer a_min = (Asn1Integer) a_subtree.elementAt(1);
                    Asn1Integer a_max = (Asn1Integer) a_subtree.elementAt(2);
                    int a_min_value = (a_min != null) ? a_min.intValue() : 0;
                    int a_max_value = (a_max != null) ? a_max.intValue() : -1;

                    GeneralSubtree a_gs = new GeneralSubtree(
                        new GeneralName(Asn1Util.encode(a_base)), a_min_value,
                        a_max_value);
                    a_permitted.add(a_gs);
                }
            }
            Asn1Value a_excl = a_nc.elementAt(1);
            if (a_excl != null) {
                for (int i = 0; i < a_excl.size(); i++) {
                    Asn1Value a_subtree = a_excl.elementAt(i);
                    Asn1Value a_base = a_subtree.elementAt(0);
                    Asn1Integer a_min = (Asn1Integer) a_subtree.elementAt(1);
                    Asn1Integer a_max = (Asn1Integer) a_subtree.elementAt(2);
                    int a_min_value = (a_min != null) ? a_min.intValue() : 0;
                    int a_max_value = (a_max != null) ? a_max.intValue() : -1;

                    GeneralSubtree a_gs = new GeneralSubtree(new GeneralName(
                        Asn1Util.encode(a_base)), a_min_value, a_max_value);
                    a_excluded.add(a_gs);
                }
            }
            a_spec.setNameConstraints(a_permitted, a_excluded);
            a_uncovered.remove(ObjectIdentifier.NAME_CONSTRAINTS);
        }

    }

    /**
     * Same shape as buildSubjectAltNames, written under the IssuerAltName type name.
     */
    private static Asn1Value buildIssuerAltNames(final List a_ans) {
        Object[] a_encodings = new Object[a_ans.size()];
        for (int i = 0; i < a_ans.size(); i++) {
            GeneralName a_gn = (GeneralName) a_ans.get(i);
            a_encodings[i] = Asn1Util.decode("GeneralName", a_gn.getEncoded(),
                0);
        }
        return Asn1Util.create("IssuerAltName", a_encodings);
    }

    /**
     * Each purpose OID is converted through toString into ObjectID, in sequence order, giving the
     * list buildExtKeyUsage expects.
     */
    private static void parseExtendedKeyUsage(ExtensionMap a_map,
        X509ExtensionRequestSpec a_spec, Set a_uncovered) {
        Asn1Value a_KeyP = a_map.getSequence(ObjectIdentifier.EXTENDED_KEY_USAGE);
        if (a_KeyP != null) {
            List a_kp_oids = new ArrayList();
            for (int i = 0; i < a_KeyP.size(); i++) {
                a_kp_oids.add(new ObjectID(a_KeyP.elementAt(i).toString()));
            }
            a_spec.setExtendedKeyUsage(a_kp_oids);
            a_uncovered.remove(ObjectIdentifier.EXTENDED_KEY_USAGE);
        }
    }

    private static Asn1Value buildAuthorityInfoAccess(
        final List a_access_descriptions) {
        Object[] a_descr = new Object[a_access_descriptions.size()];
        for (int i = 0; i < a_access_descriptions.size(); i++) {
            final AccessDescription a_access = (AccessDescription) a_access_descriptions
                .get(i);
            a_descr[i] = Asn1Util.decode("AccessDescription", a_access
                .getEncoded(), 0);
        }
        return Asn1Util.create("AuthorityInfoAccessSyntax", a_descr);
    }

    /**
     * The key usage value is a bit string, not a sequence, and is cast directly. An encoding that
     * names only the low bits gives a short array. For example, bits 0 and 2 give [true, false,
     * true], which is padded to 9 entries with entries 3 to 8 false, so callers can index every
     * standard bit.
     */
    private static void parseKeyUsage(ExtensionMap a_map,
        X509ExtensionRequestSpec a_spec, Set a_uncovered) {
        Asn1Value a_ku = a_map.getSequence(ObjectIdentifier.KEY_USAGE);
        if (a_ku != null) {
            Asn1BitString a_bs = (Asn1BitString) a_ku;
            boolean a_values[] = a_bs.toBooleanArray();

            if (a_values.length < KEY_USAGE_LENGTH) {
                boolean[] a_tmp = new boolean[KEY_USAGE_LENGTH];
                System.arraycopy(a_values, 0, a_tmp, 0, a_values.length);
                a_values = a_tmp;
            }

            a_spec.setKeyUsage(a_values);
            a_uncovered.remove(ObjectIdentifier.KEY_USAGE);
        }
    }

    private static Asn1Value buildSubjectAltNames(final List a_ans) {
        Object[] a_encodings = new Object[a_ans.size()];
        for (int i = 0; i < a_ans.size(); i++) {
            GeneralName a_gn = (GeneralName) a_ans.get(i);
            a_encodings[i] = Asn1Util.decode("GeneralName", a_gn.getEncoded(),
                0);
        }
        return Asn1Util.create("SubjectAltName", a_encodings);
    }

    /**
     * Element 0 is requireExplicitPolicy and element 1 is inhibitPolicyMapping, and the setter
     * takes them in that order. An absent field becomes -1, so {null, 3} gives
     * setPolicyConstraints(-1, 3). When both fields are absent the setter is not called, but the
     * OID is still removed, so the extension is not kept as an other extension.
     */
    private static void parsePolicyConstraints(ExtensionMap a_map,
        X509ExtensionRequestSpec a_spec, Set a_uncovered) {
        Asn1Value a_pc = a_map.getSequence(ObjectIdentifier.POLICY_CONSTRAINTS);
        if (a_pc != null) {
            Asn1Integer a_req = (Asn1Integer) a_pc.elementAt(0);
            Asn1Integer a_inh = (Asn1Integer) a_pc.elementAt(1);
            if (a_req != null && a_inh != null) {
                a_spec.setPolicyConstraints(a_req.intValue(), a_inh.intValue());
            } else if (a_inh != null) {
                a_spec.setPolicyConstraints(
                    -1, a_inh.intValue());
            } else if (a_req != null) {
                a_spec.setPolicyConstraints(a_req.intValue(),
                    -1);
            }
            a_uncovered.remove(ObjectIdentifier.POLICY_CONSTRAINTS);
        }
    }

    /**
     * Array.newInstance creates an n-by-2 array, and row i gets the two OIDs of mapping i in
     * string form. For example, one mapping gives [[first, second]], and an empty list gives zero
     * rows.
     */
    private static Asn1Value buildPolicyMappings(final List a_mappings) {

        Object[][] a_encoding = null;

        a_encoding = (Object[][]) Array.newInstance(Object.class, new int[] {
            a_mappings.size(), 2 });

        for (int i = 0; i < a_mappings.size(); i++) {
            List a_idPair = (List) a_mappings.get(i);
            ObjectID a_issuerDP = (ObjectID) a_idPair.get(0);
            ObjectID a_subjectDP = (ObjectID) a_idPair.get(1);

            a_encoding[i][0] = a_issuerDP.toString();
            a_encoding[i][1] = a_subjectDP.toString();
        }
        return Asn1Util.create("PolicyMappings", a_encoding);
    }

    /**
     * The extension value is a bare integer and is cast directly. Its value is stored as is, so a
     * decoded -1 would read as unset when the spec is encoded again.
     */
    private static void parseInhibitAnyPolicy(ExtensionMap a_map,
        X509ExtensionRequestSpec a_spec, Set a_uncovered) {
        Asn1Value a_iap = a_map.getSequence(ObjectIdentifier.INHIBIT_ANY_POLICY);
        if (a_iap != null) {
            Asn1Integer a_skipCerts = (Asn1Integer) a_iap;
            a_spec.setInhibitAnyPolicy(a_skipCerts.intValue());
            a_uncovered.remove(ObjectIdentifier.INHIBIT_ANY_POLICY);
        }
    }

    /**
     * The fields are looked up by name, so an absent cA, or one set to false, leaves a_len at -1
     * and the path length is not read. For example, cA true with pathLenConstraint 0 gives 0, and
     * cA true with no path length gives Integer.MAX_VALUE, which buildBasicConstraints writes back
     * as {TRUE, null}.
     */
    private static void parseBasicConstraints(ExtensionMap a_map,
        X509ExtensionRequestSpec a_spec, Set a_uncovered) {

        Asn1Value a_bc = a_map.getSequence(ObjectIdentifier.BASIC_CONSTRAINTS);
        if (a_bc != null) {
            BooleanValue a_isCA = (BooleanValue) a_bc.withName("cA");

            // -1 marks "not a CA", Integer.MAX_VALUE an unlimited path length
            int a_len = -1;
            if (a_isCA != null && a_isCA.getBoolean()) {
                Asn1Integer a_path = (Asn1Integer) a_bc
                    .withName("pathLenConstraint");
                a_len = (a_path == null) ? Integer.MAX_VALUE
                    : a_path.intValue();
            }
            a_spec.setBasicConstraints(a_len);

            a_uncovered.remove(ObjectIdentifier.BASIC_CONSTRAINTS);
        }
    }

    /**
     * Each GeneralSubtree becomes {decoded base name, minimum, maximum}. A minimum of 0 and a
     * maximum of -1 become null, so those fields are left out. For example, (base, 0, -1) gives
     * {base, null, null] and (base, 1, 4) gives {base, 1, 4}. The result is a plain array, not an
     * Asn1Value; buildNameConstraints places it in a slot before Asn1Util.create builds the
     * structure.
     */
    private static Object[] buildNameConstraintSubtrees(final List a_dps) {
        Object[] a_result = new Object[a_dps.size()];
        for (int i = 0; i < a_dps.size(); i++) {
            GeneralSubtree a_subtree = (GeneralSubtree) a_dps.get(i);
            GeneralName a_name = a_subtree.getBase();
            Integer a_min_f = (a_subtree.getMinimum() == 0) ? null : new Integer(a_subtree.getMinimum());
            Integer a_max_f = (a_subtree.getMaximum() == -1) ? null : new Integer(a_subtree.getMaximum());
            
            a_result[i] = new Object[] { 
                    Asn1Util.decode("GeneralName", a_name.getEncoded(), 0), a_min_f, a_max_f,
            };
        }
        return a_result;
    }

}
