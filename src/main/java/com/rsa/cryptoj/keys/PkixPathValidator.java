/*
 * Validates an X.509 certification path with PKIX-style processing of signatures, validity, name
 * chaining, revocation, name constraints, policies, basic constraints and key usage. validate
 * picks the PKIX parameters and revocation settings and builds checkers from them; validateChain
 * reverses the path and tries each candidate trust anchor. Per anchor, initializeForAnchor resets
 * the working state, each certificate goes through checkCertificate, then prepareNextCertificate
 * for intermediates or wrapUp for the target. These methods share the working key, issuer name,
 * policy tree, subtrees, policy counters and extension sets through instance fields, so their
 * order matters. The first anchor that succeeds gives the result; otherwise the last failureReason
 * is thrown.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jcp.CertPathWithOCSPParameters;
import com.rsa.jcp.OCSPParameters;
import com.rsa.jcp.OCSPWithRespondersParameters;
import com.rsa.jcp.OCSPWithResponseParameters;
import com.rsa.jsafe.provider.CRLDPParameters;
import com.rsa.jsafe.provider.CRLParameters;
import com.rsa.jsafe.provider.PKIXWithRevocationParameters;
import com.rsa.jsafe.provider.RevocationParameters;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertSelector;
import java.security.cert.CertStore;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.PolicyQualifierInfo;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import support.text.format.util.MessageUtils;

/**
 * Holds the state of one validate call in mutable fields, so each call overwrites what the
 * previous one left and calls on one instance must not overlap. certCount, failureReason,
 * validationDate, context and providers come from PathValidator.
 */
class PkixPathValidator extends PathValidator {
    static final String CERT_STORE_ERROR_MSG = "Error accessing CertStore.";
    /**
     * Error message describing that the certificate has an unknown revocation status.
     */
    public static final String UNKNOWN_REVOCATION_STATUS_MSG = "Certificate revocation status unknown: ";

    /**
     * Thrown by validate when the parameters are neither PKIXParameters (including
     * PKIXWithRevocationParameters) nor CertPathWithOCSPParameters wrapping PKIXParameters.
     */
    private static final String PARAMETERS_TYPE_MSG =
            "Parameters must be PKIXParameters or be CertPathWithOCSPParameters containing PKIXParameters";

    /**
     * Set as the failure reason when critical extensions remain after the processed ones have been
     * removed and the path checkers have run.
     */
    private static final String CRITICAL_EXTENSION_MSG =
            "Certificate contains critical extensions " + "that could not be processed.";

    /**
     * Reported by prepareNextCertificate when a non-self-issued intermediate arrives while
     * maxPathLength is already zero or below.
     */
    private static final String PATH_LENGTH_MSG = "Path length constraint was violated.";

    /**
     * Reported when getBasicConstraints returns -1 for a certificate that must issue the next one.
     */
    private static final String EXPECTED_CA_MSG = "Expected a CA certificate.";

    /**
     * Reported when anyPolicy is an issuer or subject domain policy in a policy mappings
     * extension.
     */
    private static final String POLICY_MAPPING_ANY_POLICY_MSG =
            "Policy Mappings Certificate extension cannot contain anyPolicy.";


    /**
     * Reported when the explicit-policy counter is zero and the valid policy tree is empty, either
     * in checkCertificate or after the final intersection in wrapUp.
     */
    private static final String POLICY_FAILED_MSG = "Policy processing failed.";

    /* the working issuer X500Principal */
    private X500Principal workingIssuerName;

    /* the max path length of a given chain */
    private int maxPathLength;

    /* the parameters for revocation checking */
    private List revocationParams;

    /**
     * Checkers from the PKIX parameters; they are re-initialised before each anchor attempt and
     * run against the remaining critical extensions of every certificate in checkOtherExtensions.
     */
    private List certPathCheckers;

    /* the set of initial policies */
    private Set initialPolicySet;

    /* the previously processed certificate */
    private X509Certificate previousCert;

    /**
     * A list of all of the critical extensions.
     * During processing the processed extensions are removed
     * from this list. After processing, this will indicate
     * all unknown extensions in each X509Extension.
     */
    private Set criticalExtensionOids;

    /**
     * A list of all of the non-critical extensions.
     * During processing the processed extensions are removed
     * from this list. After processing, this will indicate
     * all unknown extensions in each X509Extension.
     */
    private Set nonCriticalExtensionOids;


    /**
     * Set when a name constraints extension was critical on the anchor certificate or on any
     * certificate processed so far; it only returns to false at the start of validateChain. While
     * set, an unsupported constraint name makes processNameConstraints throw.
     */
    private boolean nameConstraintsCritical;

    /* the working public key */
    PublicKey workingPublicKey;

    /* the  PKIXParameters */
    PKIXParameters pkixParameters;

    /* the current cert being validated */
    X509Certificate currentCert;

    /* the valid policy tree */
    private PolicyTree policyTree;

    /************* Name Constraints ***************/

    /* used to check permitted subtrees */
    private Map permittedSubtrees;

    /* used to check excluded subtrees */
    private Map excludedSubtrees;


    /************* Policy Variables ***************/

    /* counter for explicitPolicy */
    private int explicitPolicyCounter;

    /* counter for inhibitAnyPolicy */
    private int inhibitAnyPolicyCounter;

    /* counter for policy mapping */
    private int policyMappingCounter;

    /* the CRL */
    final X509CRL crl;

    private final DebugLogger logger;

    /**
     * Stores the CRL handed to the checkers built by createCrlChecker and createCrlDpChecker; the
     * remaining state is filled in by validate.
     */
    PkixPathValidator(final SecurityContext context, final List certStores, final X509CRL crl) {
        super(context, certStores);
        this.crl = crl;
        this.logger = new DebugLogger();
    }

    /**
     * Returns the first constraint in the set that satisfies the name, or null when none does or
     * the set is empty; HashSet iteration order decides which of several matches is returned.
     */
    private GeneralName2 findMatchingConstraint(final GeneralName2 name, final Set constraints) {
        for (final Iterator iter = constraints.iterator(); iter.hasNext(); ) {
            final GeneralName2 constraint = (GeneralName2) iter.next();
            if (constraint.satisfies(name)) {
                return constraint;
            }
        }
        return null;
    }

    /**
     * Runs the path against each candidate anchor and returns on the first success. Certificates
     * are indexed from 1 (issued by the anchor) to certCount (the target); each goes through
     * checkCertificate, then prepareNextCertificate, or wrapUp at the target. A false result at
     * any step abandons that anchor and the next one is tried; the MD2 check instead throws at
     * once, ending the whole validation.
     */
    private CertPathValidatorResult validateChain(final CertPath certPath, final List revocationCheckers)
            throws InvalidAlgorithmParameterException, CertPathValidatorException {

        // reverse the order of the certs
        final List certificates = certPath.getCertificates();
        // CertPath.getCertificates returns an unmodifiable list, so it is copied before
        // Collections.reverse.
        final List reversedCerts = new ArrayList(certificates);

        if (DebugLogger.isEnabled()) {
            logger.log("reversing entries in the cert path");
        }
        // CertPath lists the target first, so after reversing, index 1 is the certificate issued
        // by the anchor and index certCount is the target.
        Collections.reverse(reversedCerts);

        /* set the chain length */
        this.certCount = certificates.size();
        // Reset once per call, not per anchor; initializeForAnchor sets it again only when the
        // anchor has a trusted certificate with critical extensions.
        this.nameConstraintsCritical = false;

        final Set trustAnchors;
        // An empty path has no certificate to match anchors against, so every configured anchor is
        // a candidate; the inner loop then never runs and the first anchor whose initialisation
        // succeeds is returned.
        if (this.certCount == 0) {
            trustAnchors = this.pkixParameters.getTrustAnchors();
        } else {
            trustAnchors = X500NameEncoder.findTrustAnchors((X509Certificate) reversedCerts.get(0),
                    this.pkixParameters.getTrustAnchors());
        }
        if (DebugLogger.isEnabled()) {
            this.logger.log("getting the set of trust anchors and attempting to validate the path");
            this.logger.log(MessageUtils.start("Number of trust anchors: ").append(trustAnchors.size()).toString());
        }

        /* set initial values */
        this.certPathCheckers = this.pkixParameters.getCertPathCheckers();

        // Anchors are tried in set order, and initializeForAnchor resets the working state before
        // each attempt.
        for (final Iterator iter = trustAnchors.iterator(); iter.hasNext(); ) {
            final TrustAnchor anchor = (TrustAnchor) iter.next();
            for (final Iterator i = this.certPathCheckers.iterator(); i.hasNext(); ) {
                final PKIXCertPathChecker checker = (PKIXCertPathChecker) i.next();
                // init(false) tells each checker that certificates arrive from the anchor toward
                // the target and resets its state from any earlier anchor attempt.
                checker.init(false);
            }
            // Initialisation fails only on an unsupported critical name constraint in the anchor;
            // that anchor is skipped and failureReason keeps its message.
            if (!initializeForAnchor(anchor)) {
                continue;
            }
            if (DebugLogger.isEnabled()) {
                this.logger.log("basic certificate processing");
            }

            // valid starts true so that an empty path, where the loop body never runs, is accepted
            // for this anchor.
            int index = 1;
            boolean valid = true;
            while (index <= this.certCount) {
                // From index 2 on, the certificate processed before becomes previousCert, which
                // the revocation checkers receive in their TrustAnchorContext.
                if (index != 1) {
                    this.previousCert = this.currentCert;
                }
                this.currentCert = (X509Certificate) reversedCerts.get(index - 1);
                if (DebugLogger.isEnabled()) {
                    this.logger.log("-----------------------------------------------");
                    this.logger.log(MessageUtils.start("verifying current certificate, SubjectX500Principal: ")
                            .append(this.currentCert.getSubjectX500Principal()).toString());
                }
                // MD2 signatures are only accepted on trust anchors
                if ("1.2.840.113549.1.1.2".equalsIgnoreCase(this.currentCert.getSigAlgOID())) {
                    throw new CertPathValidatorException("MD2 signature only allowed for a Trust Anchor");
                }
                // The extension sets are rebuilt for each certificate before any processing step
                // removes the OIDs it handles.
                initCriticalExtensions();
                if (checkCertificate(index, anchor, revocationCheckers)) {
                    // At the target, wrapUp decides the outcome; incrementing index then ends the
                    // loop with valid holding that result.
                    if (index == this.certCount) {
                        if (DebugLogger.isEnabled()) {
                            this.logger.log("Wrapping up..");
                        }
                        valid = wrapUp();
                        index++;
                        continue;
                    }
                    if (DebugLogger.isEnabled()) {
                        this.logger.log("Preparing for next certificate..");
                    }
                    // Only intermediates reach this point; a successful preparation moves on to
                    // the next certificate.
                    if (prepareNextCertificate(index)) {
                        index++;
                        continue;
                    }
                }
                // Reached when either step returns false; the anchor is abandoned and the outer
                // loop tries the next one.
                valid = false;
                break;
            }

            if (valid) {
                if (DebugLogger.isEnabled()) {
                    this.logger.log("Validation passed for trust anchor");
                    this.logger.log("_______________________________________________");
                }
                // The result holds the anchor, the tree returned by getPolicyTree(true) and the
                // working public key, which after wrapUp belongs to the target, or to the anchor
                // for an empty path.
                return new PKIXCertPathValidatorResult(anchor, this.policyTree.getPolicyTree(true),
                        this.workingPublicKey);
            }
        }

        // failureReason holds the message of the last failing step across all anchors; when it is
        // still null, a generic message is used.
        if (this.failureReason == null) {
            this.failureReason = "Could not validate path.";
        }
        throw new CertPathValidatorException(this.failureReason);
    }

    /**
     * Derives the revocation settings, in checking order, from the PKIX parameters and optional
     * OCSP parameters. With revocation disabled the list is empty. Otherwise it holds the OCSP
     * parameters resolved by OcspConfig if any, then CRL parameters over the configured CertStores
     * when stores exist or when neither OCSP nor distribution point settings are available, then
     * the distribution point settings. Example: OCSP configured, no stores, no distribution point
     * settings gives [OCSP]; nothing configured gives [CRL over an empty store list].
     */
    private static List buildRevocationParams(final PKIXParameters pkixParameters, final OCSPParameters ocspParams)
            throws InvalidAlgorithmParameterException {
        final List list = new ArrayList();

        if (!pkixParameters.isRevocationEnabled()) {
            return list;
        }

        final OCSPParameters params = OcspConfig.resolveParameters(pkixParameters, ocspParams);
        final List<CertStore> certStores = pkixParameters.getCertStores();

        final CRLDPParameters crldpParameters = OcspConfig.getCrlDpParameters();

        if (params != null) {
            list.add(params);
        }

        if (!certStores.isEmpty() || (params == null && crldpParameters == null)) {
            // Add CRL checking for legacy cases.
            list.add(new CRLParameters(certStores));
        }

        if (crldpParameters != null) {
            list.add(crldpParameters);
        }

        return list;
    }

    /**
     * Maps each revocation setting to a checker in the same order, so checkCertificate consults
     * them in the order buildRevocationParams produced. Settings of any other type are skipped
     * without error.
     */
    private List buildRevocationCheckers(final List revocationParameters, final CertPath certPath) {
        final List checkers = new ArrayList();

        for (final Iterator iter = revocationParameters.iterator(); iter.hasNext(); ) {
            final RevocationParameters parameters = (RevocationParameters) iter.next();
            Object checker;

            if (parameters instanceof OCSPWithRespondersParameters) {
                checker = new OcspRevocationChecker(this.context, this.providers, this.pkixParameters,
                        (OCSPWithRespondersParameters) parameters);
            } else if (parameters instanceof OCSPWithResponseParameters) {
                checker = new OcspResponseChecker(this.context, this.providers, (OCSPWithResponseParameters) parameters);
            } else if (parameters instanceof CRLParameters) {
                checker = createCrlChecker(certPath, (CRLParameters) parameters);
            } else if (parameters instanceof CRLDPParameters) {
                checker = createCrlDpChecker(certPath, (CRLDPParameters) parameters);
            } else {
                continue;
            }

            checkers.add(checker);
        }

        return checkers;
    }

    /**
     * Groups policy mapping pairs by issuer domain policy. Example: pairs (A,B), (A,C), (D,E) give
     * {A: {B, C}, D: {E}}; a repeated pair collapses in the set.
     */
    private Map mapPolicies(final Asn1Value value) {
        final Map map = new HashMap();

        for (int i = 0; i < value.size(); i++) {
            final Asn1Value policy = value.elementAt(i);

            final ObjectIdentifier2 issuerDomainPolicy = (ObjectIdentifier2) policy.withName("issuerDomainPolicy");
            final ObjectIdentifier2 subjectDomainPolicy = (ObjectIdentifier2) policy.withName("subjectDomainPolicy");

            if (map.containsKey(issuerDomainPolicy)) {
                final Set s = (Set) map.get(issuerDomainPolicy);
                s.add(subjectDomainPolicy);
            } else {
                final Set s = new HashSet();
                s.add(subjectDomainPolicy);
                map.put(issuerDomainPolicy, s);
            }
        }
        return map;
    }

    /**
     * Copies the certificate's critical and non-critical OID sets so that removing processed OIDs
     * never touches the certificate. getCriticalExtensionOIDs returns null when the certificate
     * has no extensions, in which case both working sets start empty.
     */
    private void initCriticalExtensions() {
        final Set criticalExtensionOIDs = this.currentCert.getCriticalExtensionOIDs();
        if (criticalExtensionOIDs != null) {
            this.criticalExtensionOids = new HashSet(criticalExtensionOIDs);
            this.nonCriticalExtensionOids = new HashSet(this.currentCert.getNonCriticalExtensionOIDs());
            if (DebugLogger.isEnabled()) {
                this.logger.log("critical extns: " + criticalExtensionOIDs);
            }
        } else {
            this.criticalExtensionOids = new HashSet();
            this.nonCriticalExtensionOids = new HashSet();
        }
    }

    /**
     * Marks an extension processed by dropping its dotted OID string from both working sets;
     * removing an absent OID does nothing.
     */
    private void removeExtension(final ObjectIdentifier2 extensionOid) {
        this.criticalExtensionOids.remove(extensionOid.toString());
        this.nonCriticalExtensionOids.remove(extensionOid.toString());
    }

    // basic processing of the current certificate
    private boolean checkCertificate(final int index, final TrustAnchor myTrustAnchor, final List revocationCheckers)
            throws InvalidAlgorithmParameterException, CertPathValidatorException {

        // Basic checks for the certificate at index: depth, signature under the working key,
        // validity at validationDate, issuer name chaining, revocation, subject name constraints,
        // certificate policies and the policy state. The first failing check returns false and the
        // later ones are not run.
        String message = null;
        // The depth passed is the distance from the target: 0 for the target, and certCount-1
        // for the first certificate.
        if (!this.isValidDepth(this.certCount - index)) {
            message = "SuiteB compliance checks failed.";
        } else {
            /* signature */
            try {
                if (DebugLogger.isEnabled()) {
                    this.logger.log("verifying signature");
                }
                // A signature provider named in the parameters is used for verification; otherwise
                // the default provider lookup applies.
                if (this.pkixParameters.getSigProvider() != null) {
                    this.currentCert.verify(this.workingPublicKey, this.pkixParameters.getSigProvider());
                } else {
                    this.currentCert.verify(this.workingPublicKey);
                }
                if (DebugLogger.isEnabled()) {
                    this.logger.log("signature verified");
                }

                /* validity period */
                if (DebugLogger.isEnabled()) {
                    this.logger.log("checking validity, current time " + validationDate);
                }
                // checkValidity throws when validationDate lies outside the certificate's
                // validity; as with verification failures, the exception message becomes
                // failureReason.
                this.currentCert.checkValidity(validationDate);
                if (DebugLogger.isEnabled()) {
                    this.logger.log("time verified");
                }
            } catch (final GeneralSecurityException nsae) {
                this.failureReason = nsae.getMessage();
                return false;
            }

            /* name chaining */
            if (DebugLogger.isEnabled()) {
                this.logger.log("checking name chaining");
            }
            // Chaining compares the issuer with the subject of the anchor or previous certificate
            // via X500Principal.equals; no other name form is considered.
            if (!this.currentCert.getIssuerX500Principal().equals(this.workingIssuerName)) {
                message = "Name chaining failed";
            } else {
                if (DebugLogger.isEnabled()) {
                    this.logger.log("name chaining verified");
                }
                /* revocation */
                if (this.pkixParameters.isRevocationEnabled()) {
                    if (DebugLogger.isEnabled()) {
                        this.logger.log("checking revocation status");
                    }

                    // revocationStatus begins at 2, so with revocation enabled but an empty
                    // checker list the loop does not run and the certificate is rejected by the
                    // check after it.
                    ResponseStatus checkResponse;
                    // Run revocation checks using the configured checkers
                    int revocationStatus = 2;
                    for (final Iterator iter = revocationCheckers.iterator(); iter.hasNext(); ) {
                        final OcspResponseValidator checker = (OcspResponseValidator) iter.next();

                        // A fresh context per checker passes the anchor, the previous certificate
                        // and the working key, which at this point is the issuer's key.
                        final TrustAnchorContext trustAnchorContext =
                                new TrustAnchorContext(myTrustAnchor, this.previousCert, this.workingPublicKey);
                        checkResponse = checker.validate(this.currentCert, trustAnchorContext, this.validationDate);
                        // failureReason is overwritten by every checker, so after the loop it holds
                        // the message from the last checker consulted.
                        this.failureReason = checkResponse.message;
                        final ObjectIdentifier2 contextExtension = checkResponse.context;

                        if (contextExtension != null) {
                            // A checker may report an extension OID it handled; removing it keeps
                            // checkOtherExtensions from treating that extension as unprocessed.
                            removeExtension(contextExtension);
                        }

                        revocationStatus = checkResponse.status;

                        // Status 0 accepts the certificate at once and skips later checkers,
                        // status 1 rejects it, and any other status falls through to the next
                        // checker. Example: OCSP returns 2, then CRL returns 0, so the certificate
                        // passes.
                        if (revocationStatus == 0) {
                            break;
                        } else if (revocationStatus == 1) {
                            if (DebugLogger.isEnabled()) {
                                this.logger.log("revocation check failed, certificate revoked");
                            }
                            return false;
                        }
                    }

                    // After the loop, a status other than 0 means no checker accepted the
                    // certificate, so it is rejected.
                    if (revocationStatus != 0) {
                        return false;
                    }

                    if (DebugLogger.isEnabled()) {
                        this.logger.log("revocation status verified");
                    }
                }

                // Name constraints are skipped for self-issued intermediates but always applied to
                // the target, even a self-issued one.
                final boolean finalCert = index == this.certCount ? true : false;
                /* subject name constraints */
                if (!isSelfIssued(this.currentCert) || finalCert) {
                    if (DebugLogger.isEnabled()) {
                        this.logger.log("checking subject name is within "
                                + "permitted subtrees and not within excluded subtrees.");
                    }

                    if (!checkSubjectConstraints()) {
                        message = "Certificate subject alternative name did not satisfy name constraints.";
                        this.failureReason = message;
                        return false;
                    }
                    if (DebugLogger.isEnabled()) {
                        this.logger.log("subject name verified");
                    }
                }

                /* certificate policies */
                final Asn1Value extValue = extractExtension(ObjectIdentifier.CERTIFICATE_POLICIES);

                // Without a certificate policies extension the tree is cleared; with one, it is
                // processed only while the tree still has nodes. Reading it through
                // extractExtension also marks it processed for checkOtherExtensions.
                if (extValue == null) {
                    this.policyTree.clear();
                } else if (!this.policyTree.isEmpty()) {
                    if (DebugLogger.isEnabled()) {
                        this.logger.log("checking certificate policies extension");
                    }

                    // The criticality flag decides whether policy qualifiers are rejected and is
                    // stored on new tree nodes; the critical OID set cannot be null here because
                    // the certificate carries this extension.
                    if (!processPolicies(extValue, index, this.currentCert.getCriticalExtensionOIDs().contains(
                            ObjectIdentifier.CERTIFICATE_POLICIES.toString()))) {
                        return false;
                    }

                    if (DebugLogger.isEnabled()) {
                        this.logger.log("certificate policies extension verified");
                    }
                }


                /* policy state */
                if (DebugLogger.isEnabled()) {
                    this.logger.log("checking policy state");
                }
                // The policy state holds while the explicit-policy counter is non-zero or the tree
                // has nodes. Example: with explicit policy required the counter starts at 0, so a
                // certificate without policies, which empties the tree, fails here.
                if (this.explicitPolicyCounter != 0 || !this.policyTree.isEmpty()) {
                    if (DebugLogger.isEnabled()) {
                        this.logger.log("policy state verified");
                    }
                    // only do this for the end entity cert
                    if (finalCert) {
                        // check the target's constraints
                        final CertSelector targetCertConstraints = this.pkixParameters.getTargetCertConstraints();

                        // Target constraints from the parameters are matched only against the last
                        // certificate; a null selector accepts any target.
                        if (targetCertConstraints != null && !targetCertConstraints.match(this.currentCert)) {
                            return false;
                        }
                    }
                    return true;
                }
                message = POLICY_FAILED_MSG;
            }
        }
        this.failureReason = message;
        return false;
    }

    /**
     * Adds the level for this certificate to the valid policy tree, then prunes. Each listed OID
     * other than anyPolicy is hung under every previous-level node that expects it, or, if none
     * does, under an anyPolicy node of that level. A listed anyPolicy, where allowed, adds a child
     * for each expected policy of each previous node that lacks one. Returns false only when
     * qualifiers must be rejected.
     */
    private boolean processPolicies(final Asn1Value extension, final int index, final boolean extnCritical) {

        Set policyQualifiers = null;

        // The certificate at index 1 reads its parent nodes from level 0, so levels run one behind
        // the certificate index.
        int level = index - 1;

        final PolicyTree tree = this.policyTree;
        final List previousLevelEntries = tree.getLevel(level);
        boolean hasAnyPolicy = false;

        // iterate through the set of policies for this cert
        if (DebugLogger.isEnabled()) {
            this.logger.log("adjusting validPolicyTree ");
        }
        for (int i = 0; i < extension.size(); i++) {
            final Asn1Value policy = extension.elementAt(i);
            final ObjectIdentifier2 oid = (ObjectIdentifier2) policy.withName("policyIdentifier");

            if (DebugLogger.isEnabled()) {
                this.logger.log("processing policy OID " + oid + " adjusting validPolicyTree");
            }

            final Set policyQualifierSet = toPolicyQualifiers(policy.withName("policyQualifiers"));

            // Qualifiers fail the certificate only when all three hold: some were parsed, the
            // parameters reject qualifiers, and the extension is critical.
            if (!policyQualifierSet.isEmpty() && this.pkixParameters.getPolicyQualifiersRejected() && extnCritical) {
                this.failureReason = "Certificate policies extensions was critical and contained policy qualifiers.";
                return false;
            }

            // anyPolicy is handled after the loop; its qualifiers are kept for the nodes that step
            // adds, and if it appears more than once the last one's qualifiers are used.
            if (oid.equals(ObjectIdentifier.ANY_POLICY.toObjectIdentifier())) {
                policyQualifiers = policyQualifierSet;
                hasAnyPolicy = true;
            } else {
                boolean foundMatch = false;
                PolicyNodeImpl anyPolicyNode = null;

                // Every matching previous node gets a child, so one OID can appear under several
                // parents. If several anyPolicy nodes exist, only the last one in list order is
                // remembered.
                for (final Iterator iter = previousLevelEntries.iterator(); iter.hasNext(); ) {
                    final PolicyNodeImpl node = (PolicyNodeImpl) iter.next();

                    if (node.matchesExpectedPolicy(oid)) {
                        this.policyTree.addChild(node, oid, policyQualifierSet, extnCritical, oid);
                        foundMatch = true;
                    } else if (node.getValidPolicyObject().equals(ObjectIdentifier.ANY_POLICY.toObjectIdentifier())) {
                        anyPolicyNode = node;
                    }
                }

                // The anyPolicy fallback is used only when no previous node expected this OID.
                if (!foundMatch && anyPolicyNode != null) {
                    this.policyTree.addChild(anyPolicyNode, oid, policyQualifierSet, extnCritical, oid);
                }
            }
        }

        // handle the anyPolicy
        if (hasAnyPolicy) {
            // && binds tighter than ||, so anyPolicy is honoured when the inhibit counter is
            // positive, or when the certificate is a self-issued intermediate whatever the
            // counter.
            if (this.inhibitAnyPolicyCounter > 0 || this.isSelfIssued(this.currentCert) && index < this.certCount) {
                if (DebugLogger.isEnabled()) {
                    this.logger.log("hasAnyPolicy is true, adjusting validPolicyTree");
                }
                // For each expected policy of each previous node, a child is added unless one with
                // that valid policy already exists, so entries added by the loop above are not
                // duplicated.
                for (final Iterator i = previousLevelEntries.iterator(); i.hasNext(); ) {
                    final PolicyNodeImpl previousNode = (PolicyNodeImpl) i.next();

                    final Set expectedPolicies = previousNode.getExpectedPolicySet();

                    for (final Iterator j = expectedPolicies.iterator(); j.hasNext(); ) {
                        final ObjectIdentifier2 policyOid = (ObjectIdentifier2) j.next();

                        boolean found = false;
                        for (final Iterator k = previousNode.getChildren(); k.hasNext(); ) {
                            final PolicyNodeImpl policyNode = (PolicyNodeImpl) k.next();
                            if (policyNode.getValidPolicyObject().equals(policyOid)) {
                                found = true;
                            }
                        }
                        if (!found) {
                            this.policyTree.addChild(previousNode, policyOid, policyQualifiers, extnCritical, policyOid);
                        }
                    }
                }
            }
        }

        // prune to the current level
        this.policyTree.pruneLevel(level);

        return true;
    }

    /* initialize for the trustedCert */
    private boolean initializeForAnchor(final TrustAnchor anchor) {
        // Resets the per-anchor state: path length, validation date, initial policies, policy
        // tree, subtrees, policy counters, working key and issuer name, then applies the anchor's
        // own name constraints. Returns false only when those constraints contain an unsupported
        // name while marked critical.
        if (DebugLogger.isEnabled()) {
            this.logger.log("Validating path for trust anchor: " + anchor);
            this.logger.log("initializing trust anchor");
        }
        /* set max path constraints */
        this.maxPathLength = this.certCount;

        /* use the date from the PKIXParameters, or the current time */
        this.validationDate = this.pkixParameters.getDate();
        if (this.validationDate == null) {
            this.validationDate = new Date();
        }

        // initialize the set of initial policies
        this.initialPolicySet = new HashSet();
        final Set initpols = this.pkixParameters.getInitialPolicies();
        // Initial policies arrive as dotted OID strings and are converted so they compare with the
        // tree's ObjectIdentifier2 values.
        for (final Iterator iter = initpols.iterator(); iter.hasNext(); ) {
            final String tmpPol = (String) iter.next();
            this.initialPolicySet.add(new ObjectIdentifier2(tmpPol));
        }

        this.policyTree = new PolicyTree(this.certCount);

        /* subtrees for name constraints */
        this.permittedSubtrees = new HashMap();
        this.excludedSubtrees = new HashMap();
        // Excluded subtrees get an empty set for every supported name type, while permitted
        // subtrees start empty: a missing permitted bucket means that type is unconstrained, and
        // exclusions are only recorded for types that already have a bucket.
        for (int i = 0; i < GeneralName2.SUPPORTED_TYPES.size(); i++) {
            this.excludedSubtrees.put(GeneralName2.SUPPORTED_TYPES.get(i), new HashSet());
        }

        /* counters for policy processing */
        this.explicitPolicyCounter = this.pkixParameters.isExplicitPolicyRequired() ? 0 : this.certCount + 1;

        // Each counter starts at certCount + 1 unless the matching parameter flag forces 0.
        // Example: for three certificates without the flags all three start at 4; two
        // intermediates and wrapUp lower explicitPolicy to 1 at most, so none reaches 0 within the
        // path unless a certificate's constraints lower it.
        this.inhibitAnyPolicyCounter = this.pkixParameters.isAnyPolicyInhibited() ? 0 : this.certCount + 1;

        this.policyMappingCounter = this.pkixParameters.isPolicyMappingInhibited() ? 0 : this.certCount + 1;

        if (DebugLogger.isEnabled()) {
            this.logger.log("initializing policy variables");
            this.logger.log(MessageUtils.start("explicitPolicy ").append(this.explicitPolicyCounter).toString());

            this.logger.log(MessageUtils.start("inhibitAnyPolicy ").append(this.inhibitAnyPolicyCounter).toString());

            this.logger.log(MessageUtils.start("policyMapping ").append(this.policyMappingCounter).toString());
        }

        // A trusted certificate supplies the key, the name the first issuer must equal and
        // possibly a name constraints extension whose criticality sets nameConstraintsCritical.
        final X509Certificate cert = anchor.getTrustedCert();
        Asn1Value nameConstraintsExt = null;
        if (cert != null) {
            if (DebugLogger.isEnabled()) {
                this.logger.log("trustedCert is not null");
            }
            this.workingPublicKey = cert.getPublicKey();
            this.workingIssuerName = cert.getSubjectX500Principal();
            if (DebugLogger.isEnabled()) {
                this.logger.log(MessageUtils.start("trustedCert SubjectX500Principal ").append(this.workingIssuerName)
                        .toString());
            }
            nameConstraintsExt = X500NameEncoder.getExtension(cert, ObjectIdentifier.NAME_CONSTRAINTS);
            if (cert.getCriticalExtensionOIDs() != null) {
                nameConstraintsCritical =
                        cert.getCriticalExtensionOIDs().contains(
                                ObjectIdentifier.NAME_CONSTRAINTS.toString());
            }
        } else {
            if (DebugLogger.isEnabled()) {
                this.logger.log("trustedCert is null");
            }
            // Without a certificate, the anchor's CA key and name are used, and its name
            // constraints come from the encoded bytes held by the anchor.
            this.workingPublicKey = anchor.getCAPublicKey();
            this.workingIssuerName = anchor.getCA();

            final byte[] encodedParams = anchor.getNameConstraints();

            if (encodedParams != null) {
                nameConstraintsExt = Asn1Util.decodeNamed("NameConstraints", encodedParams, 0);
            }
        }

        // process name constraints from the trust anchor
        try {
            // The return value of processNameConstraints only drives logging; when constraint
            // processing is switched off it returns false and the subtrees stay as initialised.
            if (nameConstraintsExt != null) {
                final boolean temp = this.processNameConstraints(nameConstraintsExt);
                if (temp) {
                    if (DebugLogger.isEnabled()) {
                        this.logger.log("name constraints verified");

                    }
                }
            }
        } catch (final UnsupportedNameConstraintException e) {
            this.failureReason = "TrustAnchor contained unsupported name constraints";
            return false;
        }

        return true;
    }

    /**
     * Self-issued means issuer and subject names are equal; the signature is not examined.
     */
    private static boolean isSelfIssued(final X509Certificate cert) {
        return cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal());
    }


    /**
     * The subject must fall within the permitted subtrees and every alternative name within the
     * permitted subtree of its type. The subject's name attribute is checked only when the
     * certificate has no alternative names.
     */
    private boolean checkNameConstraints(final Set alternativeNames) {
        return checkPermittedSubject(this.currentCert.getSubjectX500Principal(), alternativeNames.isEmpty())
                && checkPermittedAltNames(alternativeNames);
    }

    /**
     * Returns false as soon as one excluded name matches the principal; an empty set excludes
     * nothing.
     */
    private boolean isNotExcluded(final X500Principal x500Principal, final Set excludedSubtree) {
        for (final Iterator iter = excludedSubtree.iterator(); iter.hasNext(); ) {
            final GeneralName2 generalName = (GeneralName2) iter.next();
            if (generalName.matchesPrincipal(x500Principal)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mirrors checkPermittedSubject for exclusions, using the bucket keyed 4 for the whole subject
     * and the bucket keyed 1 for the name attribute; an empty subject string skips the first test.
     */
    private boolean checkExcludedSubject(final X500Principal subject, final boolean commonName) {
        final Set dirNameConstraints = (Set) this.excludedSubtrees.get(new Integer(4));
        if (!subject.toString().equals("")) {
            if (!isNotExcluded(subject, dirNameConstraints)) {
                return false;
            }
        }
        if (commonName) {
            final Set commonNameConstraints = (Set) this.excludedSubtrees.get(new Integer(1));
            if (X500NameEncoder.hasAttribute(subject, ObjectIdentifier.NAME_ATTRIBUTE)) {
                if (!isNotExcluded(subject, commonNameConstraints)) {
                    return false;
                }
            }
        }
        return true;
    }

    /*
     * removes the already processed extensions, runs the path checkers and returns true
     * if no unprocessed critical extensions remain, otherwise sets the error message and returns false
     */
    private boolean checkOtherExtensions(final boolean lastCert) {
        if (DebugLogger.isEnabled()) {
            this.logger.log("processing otherExtensions that are not recognized ");
        }

        // remove any extensions that have already been processed
        if (lastCert) {
            // For the target these extensions were never read by prepareNextCertificate, so they
            // are removed here to keep them from counting as unprocessed critical extensions.
            removeExtension(ObjectIdentifier.BASIC_CONSTRAINTS);
            removeExtension(ObjectIdentifier.NAME_CONSTRAINTS);
            removeExtension(ObjectIdentifier.KEY_USAGE);
            removeExtension(ObjectIdentifier.INHIBIT_ANY_POLICY);
            removeExtension(ObjectIdentifier.POLICY_CONSTRAINTS);
            removeExtension(ObjectIdentifier.POLICY_MAPPINGS);
        }
        // Extended key usage is treated as processed for every certificate.
        removeExtension(ObjectIdentifier.EXTENDED_KEY_USAGE);

        // go through all of the path checkers and call the check method, which
        // removes the extensions they could process
        CertPathValidatorException cpve = null;
        // Each checker receives the remaining critical OIDs and may remove those it handles; the
        // first exception stops the loop and its message becomes the failure reason.
        for (final Iterator iter = this.certPathCheckers.iterator(); iter.hasNext(); ) {
            final PKIXCertPathChecker checker = (PKIXCertPathChecker) iter.next();
            try {
                checker.check(this.currentCert, this.criticalExtensionOids);
            } catch (final CertPathValidatorException ex) {
                cpve = ex;
                break;
            }
        }

        // no other extensions should be critical unless they have already been processed
        if (cpve != null) {
            this.failureReason = cpve.getMessage();
            return false;
        } else if (this.criticalExtensionOids.isEmpty()) {
            if (DebugLogger.isEnabled()) {
                this.logger.log("verified other extensions");
            }
            return true;
        }
        this.failureReason = CRITICAL_EXTENSION_MSG;
        return false;
    }

    /**
     * Reads an extension of the current certificate and marks its OID processed, even when the
     * certificate does not contain it.
     */
    private Asn1Value extractExtension(final ObjectIdentifier2 oid) {
        final Asn1Value value = X500NameEncoder.getExtension(this.currentCert, oid);
        removeExtension(oid);
        return value;

    }

    /*********************************************************
     * Final processing of the last certificate in the path.
     *
     *         1) decrement the explicitPolicy for non self-issued certs
     *         2) check the policy constraints extension
     *         3) calculate the working public key
     *         4) check the unrecognized extensions
     *         5) intersect the valid policy tree with the initial policies
     */
    private boolean wrapUp() {
        String message = null;

        // Self-issued targets leave the explicit-policy counter unchanged; otherwise it drops by
        // one but never below 0.
        if (!isSelfIssued(this.currentCert)) {
            if (this.explicitPolicyCounter != 0) {
                this.explicitPolicyCounter--;
            }
            if (DebugLogger.isEnabled()) {
                this.logger.log(MessageUtils.start("decrementing explicitPolicy to ").append(this.explicitPolicyCounter)
                        .toString());
            }
        }

        // check the policy constraints extension
        final Asn1Value policyConstraintsExt = extractExtension(ObjectIdentifier.POLICY_CONSTRAINTS);
        if (policyConstraintsExt != null) {
            // elementAt(0) holds requireExplicitPolicy; for the target only the value 0 changes
            // the counter.
            final Asn1Value requireExplicit = policyConstraintsExt.elementAt(0);
            if (requireExplicit != null) {
                if (((Asn1Integer) requireExplicit).intValue() == 0) {
                    this.explicitPolicyCounter = 0;
                    if (DebugLogger.isEnabled()) {
                        this.logger.log("setting explicitPolicy to 0");
                    }
                }
            }
        }

        // update the working public key
        message = "Error constructing public key with inherited parameters";
        try {
            if (DebugLogger.isEnabled()) {
                this.logger.log("updating working public key");
            }
            // The target's key, with parameters inherited from the working key where needed,
            // becomes the result's public key.
            updateWorkingPublicKey();
        } catch (final GeneralSecurityException e) {
            this.failureReason = message;
            return false;
        }


        // When critical extensions remain or a path checker throws, the failure reason becomes
        // CRITICAL_EXTENSION_MSG, replacing a checker's own message.
        if (!checkOtherExtensions(true)) {
            message = CRITICAL_EXTENSION_MSG;
        } else {
            /* Calculate the intersection of the validPolicyTree
             * with the set of user-initial-policy
             */
            if (DebugLogger.isEnabled()) {
                this.logger.log("Calculating the intersection of the validPolicyTree with the specified set of "
                        + "user-initial-policy");
            }
            // Intersecting with the user's initial policies may remove nodes, which the test below
            // then sees.
            this.policyTree.intersect(this.initialPolicySet);

            // A positive explicit-policy counter passes the path even with an empty tree; at 0 the
            // tree must keep at least one node.
            if (this.explicitPolicyCounter > 0 || !this.policyTree.isEmpty()) {
                return true;
            }
            message = POLICY_FAILED_MSG;
        }
        this.failureReason = message;
        return false;
    }

    /*******************************************************************************
     * Prepare for the next certificate:
     * 1) policy mapping
     * 2) working issuer name and working public key
     * 3) name constraints
     * 4) policy counters, policy constraints and inhibit any policy
     * 5) basic constraints and key usage
     * 6) remaining extensions
     */
    private boolean prepareNextCertificate(final int level) {

        // Prepares for the successor of the intermediate at level: policy mappings, working issuer
        // name and key, name constraints, policy counters and constraints, inhibitAnyPolicy, basic
        // constraints, key usage and remaining extensions. Counters drop for this certificate
        // before its own constraints may lower them further, and the key is updated before the
        // next signature check.
        String message = null;
        /* process policy mapping */
        final Asn1Value policyMappings = extractExtension(ObjectIdentifier.POLICY_MAPPINGS);

        if (policyMappings != null) {
            if (DebugLogger.isEnabled()) {
                this.logger.log("checking policy mapping..");
                this.logger.log("ensuring that anyPolicy does not appear on issuerDomainPolicy or subjectDomainPolicy");
            }
            // for each issuer domain policy get the set of subject domain policies
            // and ensure anyPolicy does not appear on either policy

            final Map mappedPolicies = mapPolicies(policyMappings);

            final Set set = mappedPolicies.keySet();
            // anyPolicy is rejected as an issuer domain policy here and as a subject domain policy
            // in the loop below.
            if (set.contains(ObjectIdentifier.ANY_POLICY.toObjectIdentifier())) {
                this.failureReason = POLICY_MAPPING_ANY_POLICY_MSG;
                return false;
            }
            for (final Iterator iter = set.iterator(); iter.hasNext(); ) {
                final Object issuerDomainPolicy = iter.next();
                final Set mappings = (Set) mappedPolicies.get(issuerDomainPolicy);
                if (mappings.contains(ObjectIdentifier.ANY_POLICY.toObjectIdentifier())) {
                    this.failureReason = POLICY_MAPPING_ANY_POLICY_MSG;
                    return false;
                }
            }
            // modify the policy tree for each issuer domain policy
            if (DebugLogger.isEnabled()) {
                this.logger.log("adjusting validPolicyTree for each issuerDomainPolicy.");
            }
            for (final Iterator iter = set.iterator(); iter.hasNext(); ) {
                final ObjectIdentifier2 issuerDomainPolicy = (ObjectIdentifier2) iter.next();
                final Set subjectDomainPolicies = (Set) mappedPolicies.get(issuerDomainPolicy);

                // level equals the certificate index, so this reads the nodes processPolicies has
                // just added for the current certificate.
                final List level_n = this.policyTree.getLevel(level);

                // the policy mapping counter is positive so perform normal processing
                if (this.policyMappingCounter > 0) {
                    // With mapping allowed, each node for the issuer domain policy now expects the
                    // subject domain policies instead. Example: mapping A to {B, C} makes node A
                    // expect B and C, so the next certificate's B or C attaches under it.
                    boolean isMatch = false;
                    PolicyNodeImpl mappedNode = null;
                    for (final Iterator i = level_n.iterator(); i.hasNext(); ) {
                        final PolicyNodeImpl node = (PolicyNodeImpl) i.next();
                        if (node.getValidPolicyObject().equals(issuerDomainPolicy)) {
                            node.setExpectedPolicies(subjectDomainPolicies);
                            isMatch = true;
                        } else if (node.getValidPolicyObject().equals(ObjectIdentifier.ANY_POLICY.toObjectIdentifier())) {
                            mappedNode = node;
                        }
                    }
                    // With no node for the issuer policy but an anyPolicy node present, a sibling
                    // is added under that node's parent carrying the issuer policy, the anyPolicy
                    // node's qualifiers and criticality, and the subject policies as expectations.
                    if (!isMatch && mappedNode != null) {
                        final boolean extnCritical = mappedNode.isCritical();
                        final PolicyNodeImpl mappedNodeParent = (PolicyNodeImpl) mappedNode.getParent();
                        this.policyTree.addChildWithQualifiers(mappedNodeParent, issuerDomainPolicy,
                                mappedNode.getPolicyQualifiers(), extnCritical, subjectDomainPolicies);
                    }
                } else {
                    // the policy mapping counter is 0 so remove the matching node
                    final List clone = new ArrayList(level_n);

                    // With mapping inhibited, nodes for the issuer domain policy are removed,
                    // iterating over a copy so the level list can change during removal.
                    for (final Iterator i = clone.iterator(); i.hasNext(); ) {
                        final PolicyNodeImpl node = (PolicyNodeImpl) i.next();
                        if (node.getValidPolicyObject().equals(issuerDomainPolicy)) {
                            this.policyTree.removeNode(node);
                        }
                    }
                    // prune the tree
                    this.policyTree.pruneLevel(level - 1);
                }
            }
        }

        // subjectName = issuerName
        if (DebugLogger.isEnabled()) {
            this.logger.log("setting working issuer name and public key");
        }
        // The current subject becomes the name the next certificate's issuer must equal.
        this.workingIssuerName = this.currentCert.getSubjectX500Principal();

        // update the working public key
        message = "Error constructing public key with inherited parameters";
        try {
            // The updated key is the one the next certificate's signature is verified with; a
            // failure abandons this anchor.
            updateWorkingPublicKey();
        } catch (final GeneralSecurityException e) {
            this.failureReason = message;
            return false;
        }

        // process name constraints, remembering whether the extension was ever critical
        final Asn1Value nameConstraintsExt = extractExtension(ObjectIdentifier.NAME_CONSTRAINTS);
        // Once any certificate has a critical name constraints extension the flag stays set for
        // the rest of the path.
        if (!this.nameConstraintsCritical && this.currentCert.getCriticalExtensionOIDs() != null) {
            this.nameConstraintsCritical =
                    this.currentCert.getCriticalExtensionOIDs().contains(
                            ObjectIdentifier.NAME_CONSTRAINTS.toString());
        }
        // Constraints on a self-issued intermediate are marked processed but not applied.
        if (nameConstraintsExt != null && !isSelfIssued(this.currentCert)) {
            // process constraints
            try {
                message = "Unsupported name constraints encountered";
                final boolean temp = processNameConstraints(nameConstraintsExt);
                if (temp) {
                    if (DebugLogger.isEnabled()) {
                        this.logger.log("Cert name constraints verified");
                    }
                }
            } catch (final UnsupportedNameConstraintException e) {
                this.failureReason = message;
                return false;
            }
        }

        // decrement explicit policy, policy mapping and inhibit any policy
        if (!isSelfIssued(this.currentCert)) {
            // Counters drop only for non-self-issued certificates and stop at 0. Example:
            // inhibitAnyPolicy at 4 becomes 3 here, then an inhibitAnyPolicy extension of 0 below
            // sets it to 0, so anyPolicy is not honoured for the next non-self-issued certificate.
            if (this.explicitPolicyCounter != 0) {
                this.explicitPolicyCounter--;
                if (DebugLogger.isEnabled()) {
                    this.logger.log(MessageUtils.start("decrementing explicitPolicy to ")
                            .append(this.explicitPolicyCounter).toString());
                }
            }

            // policy mapping
            if (this.policyMappingCounter != 0) {
                this.policyMappingCounter--;
                if (DebugLogger.isEnabled()) {
                    this.logger.log(MessageUtils.start("decrementing policyMapping to ")
                            .append(this.policyMappingCounter).toString());
                }
            }

            // inhibit any policy
            if (this.inhibitAnyPolicyCounter != 0) {
                this.inhibitAnyPolicyCounter--;
                if (DebugLogger.isEnabled()) {
                    this.logger.log(MessageUtils.start("decrementing inhibitAnyPolicy to ")
                            .append(this.inhibitAnyPolicyCounter).toString());
                }
            }
        }

        // policy constraints extension
        final Asn1Value policyConstraintsExt = extractExtension(ObjectIdentifier.POLICY_CONSTRAINTS);
        if (policyConstraintsExt != null) {
            // elementAt(0) is requireExplicitPolicy and elementAt(1) is inhibitPolicyMapping;
            // either may be null when absent.
            final Asn1Value requireExplicit = policyConstraintsExt.elementAt(0);
            if (requireExplicit != null) {
                final int explicitPolicy = ((Asn1Integer) requireExplicit).intValue();
                // A constraint only lowers a counter, never raises it. Example: counter 3 after
                // decrementing and requireExplicitPolicy 1 give 1, so after one more
                // non-self-issued certificate the counter reaches 0.
                if (explicitPolicy < this.explicitPolicyCounter) {
                    this.explicitPolicyCounter = explicitPolicy;
                    if (DebugLogger.isEnabled()) {
                        this.logger.log(MessageUtils.start("setting explicitPolicy to ")
                                .append(this.explicitPolicyCounter).toString());
                    }
                }
            }

            // inhibit policy mapping constraint in the policy constraints extension
            final Asn1Value inhibitPolicyMapping = policyConstraintsExt.elementAt(1);
            if (inhibitPolicyMapping != null) {
                final int inhibitPlConstraint = ((Asn1Integer) inhibitPolicyMapping).intValue();
                if (inhibitPlConstraint < this.policyMappingCounter) {
                    this.policyMappingCounter = inhibitPlConstraint;
                    if (DebugLogger.isEnabled()) {
                        this.logger.log(MessageUtils.start("setting policy_mapping to ")
                                .append(this.policyMappingCounter).toString());
                    }
                }
            }
        }

        // inhibitAnyPolicy
        final Asn1Value inhibitAnyPolicyExt = extractExtension(ObjectIdentifier.INHIBIT_ANY_POLICY);
        if (inhibitAnyPolicyExt != null) {
            // The extension value is a bare integer and, like the policy constraints, can only
            // lower inhibitAnyPolicyCounter.
            final int anyPolicyExt = ((Asn1Integer) inhibitAnyPolicyExt).intValue();
            if (anyPolicyExt < this.inhibitAnyPolicyCounter) {
                this.inhibitAnyPolicyCounter = anyPolicyExt;
                if (DebugLogger.isEnabled()) {
                    this.logger.log(MessageUtils.start("setting inhibitAnyPolicy to ")
                            .append(this.inhibitAnyPolicyCounter).toString());
                }
            }
        }

        // basic constraints
        final int pathLenConstraint = this.currentCert.getBasicConstraints();
        if (DebugLogger.isEnabled()) {
            this.logger.log("checking basic constraints");
        }
        removeExtension(ObjectIdentifier.BASIC_CONSTRAINTS);
        // getBasicConstraints returns -1 when the certificate is not a CA, so it cannot issue the
        // next certificate.
        if (pathLenConstraint == -1) {
            message = EXPECTED_CA_MSG;
        } else {


            // check update path Len
            if (DebugLogger.isEnabled()) {
                this.logger.log(MessageUtils.start(".maxPathLen before processing ").append(this.maxPathLength)
                        .toString());

                this.logger.log(".path len constraint " + pathLenConstraint);
            }
            // Self-issued intermediates do not use up path length; others need at least one
            // remaining slot.
            if (!isSelfIssued(this.currentCert)) {
                if (this.maxPathLength <= 0) {
                    message = PATH_LENGTH_MSG;
                    this.failureReason = message;
                    return false;
                }
                this.maxPathLength--;
            }
            // A CA without a length limit reports Integer.MAX_VALUE and leaves maxPathLength
            // unchanged. Example: three certificates start at 3; the first intermediate lowers it
            // to 2 and a pathLen of 0 sets 0, so a following non-self-issued intermediate fails.
            if (pathLenConstraint < this.maxPathLength) {
                this.maxPathLength = pathLenConstraint;
            }
            if (DebugLogger.isEnabled()) {
                this.logger.log(MessageUtils.start(".maxPathLen after processing ").append(this.maxPathLength)
                        .toString());

                this.logger.log("basic constraints verified");
            }

            // key usage
            final boolean[] keyUsage = this.currentCert.getKeyUsage();
            if (DebugLogger.isEnabled()) {
                this.logger.log("verifying key usage");
            }
            // A missing key usage extension allows signing certificates; otherwise bit 5,
            // keyCertSign, must be set.
            if (keyUsage == null || keyUsage[5]) {
                if (DebugLogger.isEnabled()) {
                    this.logger.log("key usage verified");
                }
                removeExtension(ObjectIdentifier.KEY_USAGE);

                // call the path checkers passing in any unrecognized extensions
                return checkOtherExtensions(false);
            }
            message = "Key Usage is not set for keyCertSign";
        }
        this.failureReason = message;
        return false;
    }

    /*
     * processes name constraints, updating the permitted and excluded subtrees
     */

    private boolean processNameConstraints(
            final Asn1Value nameConstraints) throws UnsupportedNameConstraintException {
        // When FipsModuleLoader reports name constraint processing as off, the extension is
        // ignored and the subtrees stay unchanged.
        if (FipsModuleLoader.isNameConstraintExtn()) {
            if (DebugLogger.isEnabled()) {
                this.logger.log("checking name constraints");

                this.logger.log("modifying permitted_subtrees and excluded_subtrees");
            }
            /* get the permitted subtrees */
            final Asn1Value permittedSubtreesValue = nameConstraints.withName("permittedSubtrees");
            final int numPermSubtrees = permittedSubtreesValue == null ? 0 : permittedSubtreesValue.size();

            /* get the excluded subtrees */
            final Asn1Value excludedSubtreesValue = nameConstraints.withName("excludedSubtrees");
            final int numExSubtrees = excludedSubtreesValue == null ? 0 : excludedSubtreesValue.size();

            final Map outputSubtrees = new HashMap();

            // New permitted names are first grouped by type, so each type is intersected only with
            // accumulated constraints of the same type.
            for (int i = 0; i < numPermSubtrees; i++) {
                Asn1Value baseNameValue = permittedSubtreesValue.elementAt(i);

                baseNameValue = baseNameValue.withName("base");

                final GeneralName2 baseName = new GeneralName2(baseNameValue);
                // An unsupported name is fatal only while nameConstraintsCritical is set;
                // otherwise it is kept in its type bucket.
                if (!baseName.isSupported() && this.nameConstraintsCritical) {
                    throw new UnsupportedNameConstraintException(this);
                }

                // add to the new set for its type

                final Integer type = baseName.getType();
                Set currentBucket = (Set) outputSubtrees.get(type);

                if (currentBucket == null) {
                    currentBucket = new HashSet();
                    outputSubtrees.put(type, currentBucket);
                }
                currentBucket.add(baseName);
            }

            // intersect the permitted subtrees
            for (final Iterator iter = outputSubtrees.keySet().iterator(); iter.hasNext(); ) {
                final Integer type = (Integer) iter.next();
                final Set inputSubtreesOfType = (Set) outputSubtrees.get(type);
                final Set accumulatedSubtreesOfType = (Set) this.permittedSubtrees.get(type);

                // this is the first match in this bucket
                if (accumulatedSubtreesOfType == null) {
                    // The first constraint seen for a type is adopted as is, and types absent from
                    // this extension keep their accumulated sets.
                    this.permittedSubtrees.put(type, inputSubtreesOfType);
                    continue;
                }
                // Each new name must lie within some accumulated name of the same type, otherwise
                // the type's bucket becomes empty, which rejects every later name of that type.
                // Example: accumulated {X}, new {Y, Z}, X satisfies Y but not Z, so the bucket
                // becomes empty rather than {Y}.
                final Set intersectedSubtrees = new HashSet();
                for (final Iterator j = inputSubtreesOfType.iterator(); j.hasNext(); ) {
                    final GeneralName2 inputName = (GeneralName2) j.next();

                    final GeneralName2 match = findMatchingConstraint(inputName, accumulatedSubtreesOfType);
                    if (match == null) {
                        intersectedSubtrees.clear();
                        break;
                    }

                    intersectedSubtrees.add(inputName);
                }
                this.permittedSubtrees.put(type, intersectedSubtrees);
            }

            // union the excluded subtrees
            for (int i = 0; i < numExSubtrees; i++) {
                Asn1Value baseNameValue = excludedSubtreesValue.elementAt(i);
                baseNameValue = baseNameValue.withName("base");

                final GeneralName2 baseName = new GeneralName2(baseNameValue);
                if (!baseName.isSupported() && this.nameConstraintsCritical) {
                    throw new UnsupportedNameConstraintException(this);
                }

                // Exclusions are kept only for types with a bucket created in initializeForAnchor,
                // that is the supported types.
                final Set subtreesOfType = (Set) this.excludedSubtrees.get(baseName.getType());


                // A new exclusion already covered by an existing one is not added, avoiding
                // redundant entries.
                if (subtreesOfType != null && findMatchingConstraint(baseName, subtreesOfType) == null) {
                    subtreesOfType.add(baseName);
                }
            }

            return true;
        }
        if (DebugLogger.isEnabled()) {
            this.logger.log("ignoring name constraints");

        }
        // Returned only when processing is switched off; callers use it just for logging.
        return false;
    }

    /**
     * True when any constraint in the set satisfies the name.
     */
    private boolean containsSubtree(final GeneralName2 name, final Set inputSet) {
        final GeneralName2 match = findMatchingConstraint(name, inputSet);

        return match != null;
    }

    /**
     * Checks the subject and then every alternative name against the excluded subtrees; the name
     * attribute is tested only when the list of alternative names is empty.
     */
    private boolean checkAltNamesExcluded(final Set basicConstraintList) {
        return checkExcludedSubject(this.currentCert.getSubjectX500Principal(), basicConstraintList.isEmpty())
                && checkExcludedAltNames(basicConstraintList);
    }

    /**
     * A null bucket means no permitted constraint of this type, so anything passes; an empty
     * bucket, left by a failed intersection, matches nothing.
     */
    private boolean matchesPermittedSubtree(final X500Principal subject, final Set permittedSubtree) {
        if (permittedSubtree == null) {
            return true;
        }
        for (final Iterator iter = permittedSubtree.iterator(); iter.hasNext(); ) {
            final GeneralName2 generalName = (GeneralName2) iter.next();
            if (generalName.matchesPrincipal(subject)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests the whole subject against the bucket keyed 4, skipped when the subject string is
     * empty, and, when asked, a subject carrying the name attribute against the bucket keyed 1.
     */
    private boolean checkPermittedSubject(final X500Principal subject, final boolean commonName) {
        final Set dirNameConstraints = (Set) this.permittedSubtrees.get(new Integer(4));
        if (!subject.toString().equals("") && !matchesPermittedSubtree(subject, dirNameConstraints)) {
            return false;
        }
        if (commonName) {
            final Set commonNameConstraints = (Set) this.permittedSubtrees.get(new Integer(1));
            if (X500NameEncoder.hasAttribute(subject, ObjectIdentifier.NAME_ATTRIBUTE)) {
                if (!matchesPermittedSubtree(subject, commonNameConstraints)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Re-encodes each qualifier and parses it as a PolicyQualifierInfo; a null value gives an
     * empty set, so certificates without qualifiers never trip the rejection check.
     */
    private Set toPolicyQualifiers(final Asn1Value value) {
        if (value == null) {
            return new HashSet();
        }
        final Set set = new HashSet();
        for (int i = 0; i < value.size(); i++) {
            final Asn1Value val = value.elementAt(i);

            PolicyQualifierInfo pqi;
            try {
                pqi = new PolicyQualifierInfo(Asn1Util.toBytes(val));
                set.add(pqi);
            } catch (final IOException e) {
                // qualifiers that cannot be parsed are skipped
            }
        }
        return set;
    }

    /**
     * Takes the alternative names from the certificate, marks the subject alternative name
     * extension processed, and requires both the permitted and the excluded checks to pass.
     */
    private boolean checkSubjectConstraints() {
        // extract the alt names and check them against the permitted and excluded subtrees
        final Set basicConstraintList = X500NameEncoder.getSubjectNames(this.currentCert, true);

        removeExtension(ObjectIdentifier.SUBJECT_ALT_NAME);
        return checkNameConstraints(basicConstraintList) && checkAltNamesExcluded(basicConstraintList);
    }

    /**
     * Any alternative name inside an excluded subtree of its type fails the certificate; names
     * whose type has no bucket are not checked.
     */
    private boolean checkExcludedAltNames(final Set basicConstraintList) {
        for (final Iterator iter = basicConstraintList.iterator(); iter.hasNext(); ) {
            final GeneralName2 name = (GeneralName2) iter.next();
            final Set subtreeSet = (Set) this.excludedSubtrees.get(name.getType());
            if (subtreeSet != null) {
                if (containsSubtree(name, subtreeSet)) {
                    return false;
                }
            }
        }
        return true;
    }


    /*
     *  update the working public key, inheriting parameters from the previous key
     */
    private void updateWorkingPublicKey() throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException {
        // The new working key comes from the current certificate's key combined with the previous
        // working key. When that throws SecurityException, an X509CertImpl is decoded again from
        // its raw certificate info with the previous key, and any other certificate type fails
        // with InvalidKeyException.
        try {
            this.workingPublicKey = applyDsaParameters(this.currentCert.getPublicKey(), this.workingPublicKey);
        } catch (final SecurityException e) {
            if (!(this.currentCert instanceof X509CertImpl)) {
                throw new InvalidKeyException(e.getMessage());
            }
            final byte[] cert = CertificateAccess.getCertInfoBytes((X509CertImpl) this.currentCert);

            this.workingPublicKey = decodeEcPublicKey(cert, this.workingPublicKey);
        }
    }


    /**
     * Every alternative name whose type has a permitted bucket must lie within one of its names;
     * types without a bucket are unconstrained.
     */
    private boolean checkPermittedAltNames(final Set basicConstraintList) {
        for (final Iterator iter = basicConstraintList.iterator(); iter.hasNext(); ) {
            final GeneralName2 name = (GeneralName2) iter.next();
            final Set subtreeSet = (Set) this.permittedSubtrees.get(name.getType());
            if (subtreeSet != null) {
                if (!containsSubtree(name, subtreeSet)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Both factories hand over the stored crl and the current PKIX parameters, so they rely on
     * validate having set pkixParameters first.
     */
    CrlRevocationChecker createCrlChecker(final CertPath certPath, final CRLParameters rp) {
        return new CrlRevocationChecker(this.context, this.providers, this.pkixParameters, rp, certPath, this.crl);
    }

    OcspResponseValidator createCrlDpChecker(final CertPath certPath, final CRLDPParameters rp) {
        return new CrlDistributionChecker(this.context, this.providers, this.pkixParameters, rp, certPath, this.crl);
    }

    /**
     * Checks the path type, takes the PKIX parameters and revocation settings from the supplied
     * parameters, builds the revocation checkers and runs validateChain. pkixParameters is stored
     * before the checkers are built because buildRevocationCheckers reads it.
     */
    @Override
    public CertPathValidatorResult validate(final CertPath certPath, final CertPathParameters certPathParameters)
            throws InvalidAlgorithmParameterException, CertPathValidatorException {
        if (DebugLogger.isEnabled()) {
            this.logger.log("_______________________________________________");
        }
        if (!"X.509".equals(certPath.getType())) {
            throw new CertPathValidatorException("Cert path must be a X.509 cert path");
        }
        final List revocationParams;
        // PKIXWithRevocationParameters is tested before PKIXParameters, which it extends, so its
        // own revocation settings are used instead of being derived by buildRevocationParams.
        if (certPathParameters instanceof PKIXWithRevocationParameters) {
            final PKIXWithRevocationParameters params = (PKIXWithRevocationParameters) certPathParameters;
            this.pkixParameters = params;
            revocationParams = params.getRevocationParams();
        } else if (certPathParameters instanceof PKIXParameters) {
            this.pkixParameters = (PKIXParameters) certPathParameters;
            revocationParams = buildRevocationParams(this.pkixParameters, null);
        } else if (certPathParameters instanceof CertPathWithOCSPParameters) {
            final CertPathWithOCSPParameters pathWithOcspParams = (CertPathWithOCSPParameters) certPathParameters;
            if (pathWithOcspParams.getCertPathParameters() instanceof PKIXParameters) {
                this.pkixParameters = (PKIXParameters) pathWithOcspParams.getCertPathParameters();
                revocationParams = buildRevocationParams(this.pkixParameters, pathWithOcspParams.getOCSPParameters());
            } else {
                throw new InvalidAlgorithmParameterException(PARAMETERS_TYPE_MSG);
            }
        } else {
            throw new InvalidAlgorithmParameterException(PARAMETERS_TYPE_MSG);
        }

        this.revocationParams = revocationParams;

        final List checkers = buildRevocationCheckers(this.revocationParams, certPath);

        return validateChain(certPath, checkers);
    }

    /**
     * Accepts every depth here; depth is the distance from the target, and a false result makes
     * checkCertificate fail with the SuiteB message.
     */
    boolean isValidDepth(final int index) throws CertPathValidatorException {
        return true;
    }
}
