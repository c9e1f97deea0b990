/*
 * Checks certificate creation parameters against certificate profile rules, reporting the first
 * rule broken by throwing CertCreationException with a message that names it. checkExtensions
 * enforces the MUST rules: it checks the serial number and looks for duplicate extension IDs in
 * the encoded sequence. When extensions are present it also checks version, subject, key
 * identifiers, key usage, distribution points, name constraints and policies, delegating to the
 * private helpers. checkCriticalExtensions and checkSubjectAndIssuer cover the critical set and
 * the required fields. checkComplianceExtensions applies SHOULD rules, each one waivable by a
 * ChangeItem in the exemption set. The only shared state is the constant list of OIDs, and
 * subclasses supply getName2 and validate.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.CertComplianceAdjustment;
import com.rsa.jsafe.cert.CertCreationException;
import com.rsa.jsafe.cert.CertCreationParameterSpec;
import com.rsa.jsafe.cert.DistributionPoint;
import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.GeneralSubtree;
import com.rsa.jsafe.cert.IssuerInformation;
import com.rsa.jsafe.cert.ObjectID;
import com.rsa.jsafe.cert.Version;
import com.rsa.jsafe.cert.X509ExtensionSpec;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class CertExtensionValidator {

    /**
     * coversAllReasons requires a reason flag array of exactly this length with every entry true.
     * An array of any other length counts as not covering all reasons, even if all its entries are
     * true.
     */
    public static final int REASON_FLAG_COUNT = 9;

    /**
     * Holds the seventeen extension OIDs that the spec can carry as typed fields.
     * checkEncodedExtensions rejects a pre-encoded extension whose ID is in this list, because the
     * typed checks would never see it; matching relies on ObjectIdentifier2 equality.
     */
    private static final List API_CREATABLE_EXTENSIONS = Collections.unmodifiableList(Arrays.asList(new ObjectIdentifier2[]{ObjectIdentifier.AUTHORITY_KEY_IDENTIFIER, ObjectIdentifier.SUBJECT_KEY_IDENTIFIER, ObjectIdentifier.KEY_USAGE, ObjectIdentifier.CERTIFICATE_POLICIES, ObjectIdentifier.POLICY_MAPPINGS, ObjectIdentifier.SUBJECT_ALT_NAME, ObjectIdentifier.ISSUER_ALT_NAME, ObjectIdentifier.SUBJECT_DIRECTORY_ATTRIBUTES, ObjectIdentifier.BASIC_CONSTRAINTS, ObjectIdentifier.NAME_CONSTRAINTS, ObjectIdentifier.POLICY_CONSTRAINTS, ObjectIdentifier.EXTENDED_KEY_USAGE, ObjectIdentifier.CRL_DISTRIBUTION_POINTS, ObjectIdentifier.INHIBIT_ANY_POLICY, ObjectIdentifier.FRESHEST_CRL, ObjectIdentifier.AUTHORITY_INFO_ACCESS, ObjectIdentifier.SUBJECT_INFO_ACCESS}));

    /**
     * Requires every OID in the critical set to have its extension actually set, and returns at
     * once when the spec has no extensions. Absence means null for object-valued getters and -1
     * for int-valued ones; OIDs in the critical set that are not listed here pass unchecked.
     */
    static void checkCriticalExtensions(CertCreationParameterSpec certSpec) throws CertCreationException
    {
        X509ExtensionSpec ext = certSpec.getExtensions();

        if (ext == null)
            return;

        Set criticalExtOIDS = ext.getCriticalExtOIDS();

        /*
         * An extension OID may be marked as critical only if
         * the extension itself is set.
         */
        if (criticalExtOIDS.contains(ObjectID.AUTH_KEY_ID_EXTN) &&
            ext.getAuthorityKeyIdentifier() == null) {
            throw new CertCreationException("Authority key " +
                "identifier extension OID was set as critical, " +
                "but the extension was not set.");
        }

        if (criticalExtOIDS.contains(ObjectID.AUTH_INFO_ACCESS_EXTN) &&
            ext.getAuthorityAccessInformation() == null) {
            throw new CertCreationException("Authority information " +
                "access extension OID was set as critical, " +
                "but the extension was not set.");
        }

        // Basic constraints uses -1 for "not set". Any value of 0 or more counts as present, and
        // the other methods treat such a value as marking a CA certificate.
        if (criticalExtOIDS.contains(ObjectID.BASIC_CONSTRAINTS_EXTN) &&
            ext.getBasicConstraints() == -1) {
            throw new CertCreationException("Basic constraints " +
                "extension OID was set as critical, " +
                "but the extension was not set.");
        }

        if (criticalExtOIDS.contains(ObjectID.CRL_DIST_POINTS_EXTN) &&
            ext.getCrlDistributionPoint() == null) {
            throw new CertCreationException("CRL distribution point " +
                "extension OID was set as critical, " +
                "but the extension was not set.");
        }

        if (criticalExtOIDS.contains(ObjectID.EXTENDED_KEY_USAGE_EXTN) &&
            ext.getExtendedKeyUsage() == null) {
            throw new CertCreationException("Extended key usage " +
                "extension OID was set as critical, " +
                "but the extension was not set.");
        }

        if (criticalExtOIDS.contains(ObjectID.FRESHEST_CRL_EXTN) &&
            ext.getFreshestCRL() == null) {
            throw new CertCreationException("Freshest CRL extension " +
                "OID was set as critical, " +
                "but the extension was not set.");
        }

        if (criticalExtOIDS.contains(ObjectID.INHIBIT_ANY_POLICY_EXTN) &&
            ext.getInhibitAnyPolicy() == -1) {
            throw new CertCreationException("Inhibit any policy " +
                "extension OID was set as critical, " +
                "but the extension was not set.");
        }

        if (criticalExtOIDS.contains(ObjectID.ISSUER_ALT_NAME_EXTN) &&
            ext.getIssuerAlternativeNames() == null) {
            throw new CertCreationException("Issuer alternative names " +
                "extension OID was set as critical, " +
                "but the extension was not set.");
        }

        if (criticalExtOIDS.contains(ObjectID.SUBJECT_INFO_ACCESS_EXTN) &&
            ext.getSubjectAccessInformation() == null) {
            throw new CertCreationException("Subject access " +
                "information extension OID was set as critical, " +
                "but the extension was not set.");
        }

        if (criticalExtOIDS.contains(ObjectID.SUBJECT_KEY_ID_EXTN) &&
            ext.getSubjectKeyIdentifier() == null) {
            throw new CertCreationException("Subject key identifier " +
                "extension OID was set as critical, " +
                "but the extension was not set.");
        }

        if (criticalExtOIDS.contains(ObjectID.CERT_POLICIES_EXTN) &&
            ext.getCertificatePolicies() == null) {
            throw new CertCreationException("Certificate policies " +
                "extension OID was set as critical, " +
                "but the extension was not set.");
        }

        if (criticalExtOIDS.contains(ObjectID.KEY_USAGE_EXTN) &&
            ext.getKeyUsage() == null) {
            throw new CertCreationException("Key usage " +
                "extension OID was set as critical, " +
                "but the extension was not set.");
        }

        // Name constraints count as set when either the excluded or the permitted list is
        // non-null, so the check fails only when both are null.
        if (criticalExtOIDS.contains(ObjectID.NAME_CONSTRAINTS_EXTN) &&
            ext.getNameConstraintsExcluded() == null &&
            ext.getNameConstraintsPermitted() == null) {
            throw new CertCreationException("Name constraints " +
                "extension OID was set as critical, " +
                "but the extension was not set.");
        }

        // Policy constraints are made of two int fields; the extension counts as present when
        // either one differs from -1.
        if (criticalExtOIDS.contains(ObjectID.POLICY_CONSTRAINTS_EXTN) &&
            ext.getInhibitPolicyMapping() == -1 &&
            ext.getRequireExplicitPolicy() == -1) {
            throw new CertCreationException("Policy constraints " +
                "extension OID was set as critical, " +
                "but the extension was not set.");
        }

        if (criticalExtOIDS.contains(ObjectID.POLICY_MAPPINGS_EXTN) &&
            ext.getPolicyMappings() == null) {
            throw new CertCreationException("Policy mappings " +
                "extension OID was set as critical, " +
                "but the extension was not set.");
        }

        if (criticalExtOIDS.contains(ObjectID.SUBJECT_ALT_NAME_EXTN) &&
            ext.getSubjectAlternativeNames() == null) {
            throw new CertCreationException("Subject alternative " +
                "names extension OID was set as critical, " +
                "but the extension was not set.");
        }

        if (criticalExtOIDS.contains(ObjectID.SUBJECT_DIR_ATTR_EXTN) &&
            ext.getSubjectDirectoryAttributes() == null) {
            throw new CertCreationException("Subject directory " +
                "attributes extension OID was set as critical, " +
                "but the extension was not set.");
        }
    }

    /**
     * Assumes issInformation is non-null. An issuer name whose text is empty is rejected the same
     * way as a missing one.
     */
    static void checkSubjectAndIssuer(CertCreationParameterSpec certSpec, IssuerInformation issInformation) throws CertCreationException {
        if (certSpec.getSubjectPublicKey() == null) {
            throw new CertCreationException("Subject public key MUST be present");
        }

        if (issInformation.getIssuerName() == null ||
            issInformation.getIssuerName().getName().isEmpty()) {
            throw new CertCreationException("Issuer name MUST be present");
        }

        if (certSpec.getNotAfter() != null) {
            // A missing notBefore defaults to the current time, so notAfter must then lie in the
            // future. Because Date.after is strict, equal dates also fail; for example, notBefore
            // equal to notAfter makes after return false and the method throws.
            Date notBefore = certSpec.getNotBefore() == null ? new Date() : certSpec.getNotBefore();
            if (!certSpec.getNotAfter().after(notBefore)) {
                throw new CertCreationException("notAfter date is before notBefore date");
            }
        }
    }
    
    /**
     * The serial number and duplicate-ID checks run whether or not extensions are set, because
     * they work on the serial and the encoded sequence rather than on the typed spec.
     */
    static void checkExtensions(CertCreationParameterSpec certSpec, IssuerInformation issuerInformation, Asn1Value encodedExtensions) throws CertCreationException {

        // A null serial number passes here.
        checkSerialNumber(certSpec.getSerialNum());

        // Passes check mode 0 to each CertExtension wrapper. The first OID seen twice fails the
        // whole certificate.
        if (hasDuplicateExtension(encodedExtensions, 0)) {
            throw new CertCreationException("There can only be one " +
                "extension of the same type");
        }

        X509ExtensionSpec ext = certSpec.getExtensions();
        boolean[] keyUsage;
        Set criticalExtOIDS;
        // An extension spec that exists but is empty takes the same path as a null one.
        if (ext != null && !ext.isEmpty()) {
            if (certSpec.getVersion() != Version.V3) {
                throw new CertCreationException("Version number " +
                    "MUST be V3 if extensions are present");
            }

            // The other extensions are raw DER byte arrays that the typed fields cannot describe;
            // checkEncodedExtensions decodes each one.
            if (ext.getOtherExtensions() != null) {
                checkEncodedExtensions(ext.getOtherExtensions());
            }

            keyUsage = ext.getKeyUsage();
            criticalExtOIDS = ext.getCriticalExtOIDS();

            // With no usable subject name, the certificate must not be a CA (basicConstraints 0 or
            // more) and must not assert cRLSign (key usage index 6). It must instead carry a
            // non-empty subject alternative name that is marked critical.
            if ((certSpec.getSubject() == null ||
                certSpec.getSubject().getName().isEmpty())) {
                if (ext.getBasicConstraints() > -1) {
                    throw new CertCreationException("Subject name " +
                        "MUST be present for CA certificates");
                }

                // A key usage array shorter than 7 entries is read as having cRLSign clear, rather
                // than being indexed out of range.
                if (keyUsage != null &&
                    keyUsage.length >= 7 &&
                    keyUsage[6]) {
                    throw new CertCreationException("Subject name " +
                        "MUST be present for CRL Issuers");
                }

                if (ext.getSubjectAlternativeNames() == null ||
                    ext.getSubjectAlternativeNames().isEmpty()) {
                    throw new CertCreationException("Subject alternate name " +
                        "MUST be present if subject name field is empty");
                }

                if (!criticalExtOIDS.contains(ObjectID.SUBJECT_ALT_NAME_EXTN)) {
                    throw new CertCreationException("Subject alternate name " +
                        "MUST be marked as critical if subject name is not " +
                        "specified");
                }
            }

            // An absent authority key identifier is accepted only when the subject is null or
            // equals the issuer name by equals. Any other subject needs the extension.
            if (ext.getAuthorityKeyIdentifier() == null) {
                if (certSpec.getSubject() != null &&
                    !certSpec.getSubject().equals(issuerInformation.getIssuerName())) {
                    throw new CertCreationException("Authority " +
                        "key identifier extension MUST be present");
                }
            }
            else {
                // When present, the authority key identifier must be non-critical;
                // checkCriticalExtensions separately requires it to be set whenever its OID is
                // marked critical.
                if (criticalExtOIDS.contains(ObjectID.AUTH_KEY_ID_EXTN)) {
                    throw new CertCreationException("Auth key ID MUST " +
                        "not be set as critical");
                }

                /*
                 * Unless the certificate is self-signed, the authority key
                 * identifier must agree with the issuer certificate.
                 */
                if (!issuerInformation.getIssuerName().equals(certSpec.getSubject())) {
                    X509Certificate issuerCert = issuerInformation.getIssuerCertificate();

                    // An issuer certificate is required whenever the issuer name differs from the
                    // subject, because both the key identifier and the serial comparison read from
                    // it.
                    if (issuerCert == null) {
                        throw new CertCreationException("Issuer certificate is " +
                            "required to create all certificates except for self-signed certificate");
                    }

                    // Get issuer's SubjectKeyIdentifier extension and compare with subject's AuthorityKeyIdentifier extension
                    byte[] skeyId = issuerCert.getExtensionValue(ObjectID.SUBJECT_KEY_ID_EXTN.toString());

                    // If the issuer certificate has no subject key identifier, the key ID
                    // comparison is skipped, but the serial number comparison below still runs.
                    if (skeyId != null) {
                        // The extension value wraps the key identifier in two OCTET STRINGs
                        Asn1OctetString outer = (Asn1OctetString) Asn1Util.decode(OctetStringType.INSTANCE, skeyId, 0);
                        Asn1OctetString inner = (Asn1OctetString) Asn1Util.decode(OctetStringType.INSTANCE, outer.getValue(), 0);
                        // Compares the raw key ID bytes. A null key identifier in the authority
                        // key identifier compared against a non-null issuer value makes
                        // Arrays.equals return false, so the method throws.
                        if (!Arrays.equals(ext.getAuthorityKeyIdentifier().getKeyIdentifier(), inner.getValue())) {
                            throw new CertCreationException("Issuer key identifier " +
                                "for the subject and the Subject key identifier " +
                                "for the issuer must be the same");
                        }
                    }

                    // The issuer serial in the authority key identifier is optional and is checked
                    // only when given. BigInteger.equals compares values, so serial 5 matches
                    // serial 5 however each was built.
                    BigInteger authKeyIdSerialNum = ext.getAuthorityKeyIdentifier().getIssuerSerialNum();
                    if (authKeyIdSerialNum != null) {
                        BigInteger issSerialNumber = issuerCert.getSerialNumber();
                        if (!issSerialNumber.equals(authKeyIdSerialNum)) {
                            throw new CertCreationException("Mismatch in issuer certificate serial number and authority key identifier serial number");
                        }
                    }

                }
            }

            // An empty subject key identifier array is treated as absent. Only CA certificates,
            // those with basicConstraints 0 or more, must have one.
            if (ext.getSubjectKeyIdentifier() == null ||
                ext.getSubjectKeyIdentifier().length == 0) {
                if (ext.getBasicConstraints() > -1) {
                    throw new CertCreationException("Subject key identifier " +
                        "extension MUST be present for CA certificates");
                }
            }
            else {
                if (criticalExtOIDS.contains(ObjectID.SUBJECT_KEY_ID_EXTN)) {
                    throw new CertCreationException("Subject key ID MUST " +
                        "not be set as critical");
                }
            }

            // A key usage array with no true entry is rejected. Setting bit 5 (keyCertSign)
            // additionally needs basic constraints that are both set and marked critical.
            if (keyUsage != null) {
                if (!hasSetBit(keyUsage)) {
                    throw new CertCreationException("At least one " +
                        "bit in the key usage extension MUST be set");
                }
                // The length guard means an array of 5 or fewer entries is read as having
                // keyCertSign clear.
                if (keyUsage.length >= 6 && keyUsage[5]) {
                    if (ext.getBasicConstraints() == -1) {
                        throw new CertCreationException("Basic " +
                            "constraints MUST be set " +
                            "if keyCertSign bit is set");
                    }

                    if (!criticalExtOIDS.contains(ObjectID.BASIC_CONSTRAINTS_EXTN)) {
                        throw new CertCreationException("Basic " +
                            "constraint extension MUST be marked as " +
                            "critical if the keyCertSign bit is set");
                    }
                }
            }

            // Inhibit anyPolicy uses -1 for unset; any value of 0 or more must be listed as
            // critical.
            if (ext.getInhibitAnyPolicy() > -1 &&
                !criticalExtOIDS.contains(ObjectID.INHIBIT_ANY_POLICY_EXTN)) {
                throw new CertCreationException("Inhibit anyPolicy " +
                    "extension MUST be marked as critical");
            }

            // The same variable is reused for the freshest CRL list. Both lists get the same
            // covering-point and cRLIssuer checks, and freshest CRL must also be non-critical.
            List dpoints = ext.getCrlDistributionPoint();
            if (dpoints != null) {
                checkDistributionPoints(dpoints);
            }

            dpoints = ext.getFreshestCRL();
            if (dpoints != null) {
                if (criticalExtOIDS.contains(ObjectID.FRESHEST_CRL_EXTN)) {
                    throw new CertCreationException("Freshest " +
                        "CRL extension MUST not be set as critical");
                }

                checkDistributionPoints(dpoints);
            }

            if (ext.getSubjectAccessInformation() != null &&
                criticalExtOIDS.contains(ObjectID.SUBJECT_INFO_ACCESS_EXTN)) {
                throw new CertCreationException("Subject access info " +
                    "extension MUST not be set as critical");
            }

            if (ext.getAuthorityAccessInformation() != null &&
                criticalExtOIDS.contains(ObjectID.AUTH_INFO_ACCESS_EXTN)) {
                throw new CertCreationException("Authority access info " +
                    "extension MUST not be set as critical");
            }

            List nameConstraintsExcluded = ext.getNameConstraintsExcluded();
            List nameConstraintsPermitted = ext.getNameConstraintsPermitted();

            // Either list may be null or empty when unused.
            checkNameConstraints(ext, nameConstraintsExcluded);
            checkNameConstraints(ext, nameConstraintsPermitted);

            // Setting either policy constraint field requires the policy constraints OID in the
            // critical set.
            if (ext.getInhibitPolicyMapping() != -1 ||
                ext.getRequireExplicitPolicy() != -1) {
                if (!criticalExtOIDS.contains(ObjectID.POLICY_CONSTRAINTS_EXTN)) {
                    throw new CertCreationException("Policy constraints " +
                        "extension MUST be set as critical");
                }
            }

            // A non-null but empty subject alternative name list is rejected even when a subject
            // name is present.
            if (ext.getSubjectAlternativeNames() != null &&
                ext.getSubjectAlternativeNames().isEmpty()) {
                throw new CertCreationException("SubjectAltName " +
                    "MUST contain at least one entry");
            }

            // Each mapping is a List holding an issuer domain policy and a subject domain policy.
            // contains checks both, so anyPolicy on either side fails.
            List policyMappings = ext.getPolicyMappings();
            if (policyMappings != null) {
                for (int i = 0; i < policyMappings.size(); i++) {
                    List mapping = (List) policyMappings.get(i);
                    if (mapping.contains(ObjectID.ANY_POLICY)) {
                        throw new CertCreationException("Policies " +
                            "MUST NOT be mapped to or from the special " +
                            "value anyPolicy");
                    }
                }
            }
        }
        else if (certSpec.getSubject() == null ||
            certSpec.getSubject().getName().isEmpty()) {
            // Without extensions, a subject alternative name cannot stand in for the subject, so a
            // missing or empty subject name fails here.
            throw new CertCreationException("Subject name MUST not " +
                "be empty when extensions are not specified");
        }
        else {
            // Without extensions, only self-signed or V1 certificates are accepted.
            if (!certSpec.getSubject().equals(issuerInformation.getIssuerName())
                && certSpec.getVersion() != Version.V1) {
                throw new CertCreationException("Extensions MUST be " +
                    "present except for self-signed certificates");
            }
        }
    }

    /**
     * Checks the recommended extension settings; each check can be waived
     * by the matching change item in the exemptions.
     */
    static void checkComplianceExtensions(CertCreationParameterSpec certSpec, X509ExtensionSpec ext, Set exemptions) throws CertCreationException {
        // The variable is reused for the change item whose exemption is being tested.
        CertComplianceAdjustment.ChangeItem item;
        if (ext != null && !ext.isEmpty()) {
            // This SHOULD rule mirrors the CA-only MUST rule in checkExtensions, but applies to
            // every certificate that has extensions unless NO_SUBJECT_KEY_ID is exempted.
            if ((ext.getSubjectKeyIdentifier() == null ||
                ext.getSubjectKeyIdentifier().length == 0) &&
                !exemptions.contains(CertComplianceAdjustment.ChangeItem.NO_SUBJECT_KEY_ID)){
                throw new CertCreationException("The subject key " +
                    "identifier extension SHOULD be present " +
                    "for all certificates");
            }

            // A key usage extension that is present but non-critical fails unless
            // NON_CRITICAL_KEY_USAGE is exempted.
            if (ext.getKeyUsage() != null &&
                !ext.getCriticalExtOIDS().contains(ObjectID.KEY_USAGE_EXTN) &&
                !exemptions.contains(CertComplianceAdjustment.ChangeItem.NON_CRITICAL_KEY_USAGE)) {
                throw new CertCreationException("The key usage " +
                    "extension SHOULD be marked as critical");
            }

            // The next three checks only fire when the extension is present and marked critical;
            // each has its own exemption item.
            if (ext.getIssuerAlternativeNames() != null &&
                ext.getCriticalExtOIDS().contains(ObjectID.ISSUER_ALT_NAME_EXTN) &&
                !exemptions.contains(CertComplianceAdjustment.ChangeItem.CRITICAL_ISSUER_ALT_NAME)) {
                throw new CertCreationException("The issuer " +
                    "alternative name extension SHOULD be marked " +
                    "as non-critical");
            }

            if (ext.getSubjectDirectoryAttributes() != null &&
                ext.getCriticalExtOIDS().contains(ObjectID.SUBJECT_DIR_ATTR_EXTN) &&
                !exemptions.contains(CertComplianceAdjustment.ChangeItem.CRITICAL_SUBJECT_DIR_ATTRIBUTE)) {
                throw new CertCreationException("The subject directory " +
                    "attribute extension SHOULD be marked as non-critical");
            }

            if (ext.getCrlDistributionPoint() != null &&
                ext.getCriticalExtOIDS().contains(ObjectID.CRL_DIST_POINTS_EXTN) &&
                !exemptions.contains(CertComplianceAdjustment.ChangeItem.CRITICAL_CRL_DISTRIBUTION_POINT)) {
                throw new CertCreationException("The cRLDistributionPoint " +
                    "extension SHOULD be marked as non-critical");
            }

            List nameConstraintsExcluded = ext.getNameConstraintsExcluded();
            List nameConstraintsPermitted = ext.getNameConstraintsPermitted();

            item = CertComplianceAdjustment.ChangeItem.ALL_NAME_FORM_CONSTRAINTS;
            // Both lists are scanned, and a restricted name form in either one is enough to fail.
            if ((hasRestrictedNameForm(nameConstraintsExcluded) || hasRestrictedNameForm(nameConstraintsPermitted)) &&
                !exemptions.contains(item)) {
                throw new CertCreationException("Named " +
                    "constraint extension SHOULD not impose " +
                    "restrictions on x400Address, ediPartyName " +
                    "or registeredID name forms");
            }

            // Complements checkExtensions, which requires subject alternative name to be critical
            // when the subject is empty. Here it should be non-critical when a subject name is
            // present.
            if (certSpec.getSubject() != null &&
                !certSpec.getSubject().getName().isEmpty() &&
                ext.getSubjectAlternativeNames() != null &&
                ext.getCriticalExtOIDS().contains(ObjectID.SUBJECT_ALT_NAME_EXTN) &&
                !exemptions.contains(CertComplianceAdjustment.ChangeItem.CRITICAL_SUBJECT_ALT_NAME)) {
                throw new CertCreationException("SubjectAltName " +
                    "extension SHOULD not be marked as critical when " +
                    "subject name is present");
            }

            // Both policy mapping rules run only when mappings are present, and each can be
            // exempted separately.
            List policyMappings = ext.getPolicyMappings();
            if (policyMappings != null) {
                item = CertComplianceAdjustment.ChangeItem.NON_CRITICAL_POLICY_MAPPING;
                if (!ext.getCriticalExtOIDS().contains(ObjectID.POLICY_MAPPINGS_EXTN) &&
                    !exemptions.contains(item)) {
                    throw new CertCreationException("Policy mapping " +
                        "extension SHOULD be marked as critical");
                }

                // Fails when no certificate policies are set, or when any mapping's issuer domain
                // policy is not a key of the policies map.
                if (!matchesCertificatePolicies(ext, policyMappings) &&
                    !exemptions.contains(CertComplianceAdjustment.ChangeItem.MISSING_CERT_POLICY_EXTN)) {
                    throw new CertCreationException("Each issuerDomainPolicy " +
                        "named in the policy mappings extension SHOULD " +
                        "also be asserted in a certificate policies " +
                        "extension");
                }
            }
        }
        else if (certSpec.getVersion() != Version.V1) {
            if (!exemptions.contains(CertComplianceAdjustment.ChangeItem.VERSION_NUMBER)) {
                throw new CertCreationException("Version number " +
                    "should be V1 if no extensions are present");
            }

            if (!exemptions.contains(CertComplianceAdjustment.ChangeItem.NO_SUBJECT_KEY_ID)) {
                throw new CertCreationException("The subject key " +
                    "identifier extension SHOULD be present for " +
                    "all certificates");
            }
        }
    }

    /**
     * Applies to one of the two name constraint lists. A null or empty list is ignored.
     */
    private static void checkNameConstraints(X509ExtensionSpec ext, List nameConstraints) throws CertCreationException {
        if (nameConstraints != null && !nameConstraints.isEmpty()) {
            // A non-empty list requires the name constraints OID to be critical, whichever of the
            // two lists is being checked.
            if (!ext.getCriticalExtOIDS().contains(ObjectID.NAME_CONSTRAINTS_EXTN)) {
                throw new CertCreationException("Named constraint " +
                    "extension MUST be set as critical");
            }

            // Name constraints are accepted only on certificates whose basicConstraints is 0 or
            // more.
            if (ext.getBasicConstraints() == -1) {
                throw new CertCreationException("Named constraints " +
                    "MUST only be applied to CA certificates");
            }

            // Each subtree must have minimum 0 and maximum -1, where -1 stands for absent. For
            // example, a subtree with minimum 1 or maximum 3 fails.
            for (int i = 0; i < nameConstraints.size(); i++) {
                if (((GeneralSubtree) nameConstraints.get(i)).getMaximum() != -1 ||
                    ((GeneralSubtree) nameConstraints.get(i)).getMinimum() != 0) {
                    throw new CertCreationException("Named constraints " +
                        "minimum field MUST be 0 and the " +
                        "maximum field MUST be absent");
                }
            }
        }
    }

    /**
     * Null is skipped, and zero passes because its signum is 0. Values wider than 160 bits are
     * rejected: 2^160 - 1 has bitLength 160 and passes, while 2^160 has bitLength 161 and fails.
     */
    static void checkSerialNumber(BigInteger serialNumber) throws CertCreationException {
        if (serialNumber != null) {
            if (serialNumber.signum() == -1) {
                throw new CertCreationException("Serial number " +
                    "cannot be negative");
            }

            if (serialNumber.bitLength() > 160) {
                throw new CertCreationException("Serial number " +
                    "cannot be have more than 20 bytes");
            }
        }
    }

    /**
     * Wraps each element in a CertExtension with the given mode and tracks the extension IDs in a
     * HashSet. It returns true at the first repeated ID and returns false for null or empty input;
     * matching relies on the ID's equals and hashCode.
     */
    static boolean hasDuplicateExtension(Asn1Value extensions, int checkMode) {
        if (extensions != null) {
            Set examined = new HashSet();
            for (int i = 0; i < extensions.size(); i++) {
                CertExtension ext = new CertExtension(extensions.elementAt(i), checkMode);
                if (examined.contains(ext.getExtensionId())) {
                    return true;
                }

                examined.add(ext.getExtensionId());
            }
        }
        return false;
    }

    /**
     * A null reason flag array means the point covers every reason. Otherwise the array must have
     * exactly REASON_FLAG_COUNT entries, all true.
     */
    static boolean coversAllReasons(DistributionPoint dpoint) {
        boolean[] reasonFlags = dpoint.getReasonFlags();
        if (reasonFlags == null) {
            return true;
        }
        
        if (reasonFlags.length != REASON_FLAG_COUNT) {
            return false;
        }

        for (int i = 0; i < reasonFlags.length; i++) {
            if (!reasonFlags[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns false for a null or empty list, and stops at the first point that covers all
     * reasons.
     */
    static boolean hasCoveringPoint(List dpoints) {
        if (dpoints == null) {
            return false;
        }

        Iterator iter = dpoints.iterator();
        DistributionPoint dpoint;
        boolean foundPoint = false;

        while (iter.hasNext()) {
            dpoint = (DistributionPoint) iter.next();
            if (coversAllReasons(dpoint)) {
                foundPoint = true;
                break;
            }
        }

        return foundPoint;
    }

    /**
     * Null and zero-length arrays report no set bit.
     */
    private static boolean hasSetBit(boolean[] bits) {
        if (bits == null || bits.length == 0) {
            return false;
        }

        for (int i = 0; i < bits.length; i++) {
            if (bits[i]) {
                return true;
            }
        }

        return false;
    }

    /**
     * A null or empty list fails the covering check first, so the loop only runs on a non-empty
     * list. Each cRLIssuer, when present, must hold exactly one name of directory name or URI
     * type; for example, two names or one DNS name fails.
     */
    private static void checkDistributionPoints(List dpoints) throws CertCreationException {
        if (!hasCoveringPoint(dpoints)) {
            throw new CertCreationException("At least one " +
                "Distribution Point must cover all reasons");
        }

        List crlIssuer;
        for (int i = 0; i < dpoints.size(); ++i) {
            crlIssuer = ((DistributionPoint) dpoints.get(i)).getCrLIssuer();
            if (crlIssuer != null) {
                if (crlIssuer.size() != 1 ||
                    (((GeneralName) crlIssuer.get(0)).getType() != GeneralName.Type.DIRECTORY_NAME &&
                    ((GeneralName) crlIssuer.get(0)).getType() != GeneralName.Type.UNIFORM_RESOURCE_ID)) {
                    throw new CertCreationException("The cRLIssuer MUST only " +
                        "contain the distinguished name from the issuer " +
                        "field of the CRL");
                }
            }
        }
    }

    /**
     * Null or empty certificate policies return false. Otherwise every mapping's element 0, its
     * issuer domain policy, must be a key of the policies map; an empty mappings list therefore
     * returns true. Each mapping is assumed to have at least one element.
     */
    private static boolean matchesCertificatePolicies(X509ExtensionSpec ext, List policyMappings) {
        Map certificatePolicies = ext.getCertificatePolicies();
        if (certificatePolicies == null || certificatePolicies.isEmpty()) {
            return false;
        }

        Set issDomainPolicies = certificatePolicies.keySet();
        for (int i = 0; i < policyMappings.size(); i++) {
            List mapping = (List) policyMappings.get(i);
            if (!issDomainPolicies.contains(mapping.get(0))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if any subtree's base is a registeredID, x400Address or ediPartyName name; a
     * null list returns false.
     */
    private static boolean hasRestrictedNameForm(List subtrees) {
        if (subtrees != null) {
            for (int i = 0; i < subtrees.size(); i++) {
                if ((((GeneralSubtree) subtrees.get(i)).getBase().getType() == GeneralName.Type.REGISTERED_ID) ||
                    (((GeneralSubtree) subtrees.get(i)).getBase().getType() == GeneralName.Type.X400_ADDRESS) ||
                    (((GeneralSubtree) subtrees.get(i)).getBase().getType() == GeneralName.Type.EDI_PARTY_NAME)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Method to validate extensions that have been encoded.
     *
     * @param encodedExts the encoded extensions
     * @throws com.rsa.jsafe.cert.CertCreationException
     *          if any of the encoded extensions
     *          can be created via the API, or an unknown
     *          extension is marked as critical.
     */
    private static void checkEncodedExtensions(List encodedExts) throws CertCreationException {
        Asn1Value extension;
        CertExtension certExt;
        ObjectIdentifier2 extOID;
        Iterator currentExt = encodedExts.iterator();

        while (currentExt.hasNext()) {
            // Each entry is decoded as an ASN.1 Extension structure and wrapped with check mode 0
            // to read its OID and criticality.
            extension = Asn1Util.decodeByName("Extension", (byte[]) currentExt.next(), 0);
            certExt = new CertExtension(extension, 0);
            extOID = certExt.getExtensionId();

            if (API_CREATABLE_EXTENSIONS.contains(extOID)) {
                throw new CertCreationException("An extension that can be " +
                        "created via the API has been encoded, hence " +
                        "validation is not possible: " + certExt);
            }

            // Unknown extensions are allowed as long as they are non-critical.
            if (extOID.isUnknown() && certExt.isCritical()) {
                throw new CertCreationException("Unknown extension " +
                        "is marked as critical: " + certExt);
            }
        }
    }

    public abstract String getName2();

    /**
     * Implementations receive the issuer information, subject spec, compliance adjustments and
     * encoded extension sequence, the same inputs the static checks above take. They report
     * failure by throwing CertCreationException.
     */
    public abstract void validate(IssuerInformation parIssuerInfo, CertCreationParameterSpec parSubjectSpec, CertComplianceAdjustment parComplianceAdjustment, Asn1Value parExtensions) throws CertCreationException;
}
