/*
 * Checks the parameters for creating a CRL against a profile before the CRL is issued. Subclasses
 * supply validate and getProfileName, and call the static helpers for shared checks.
 * checkCriticalExtensions requires that each of five extensions marked critical is actually set.
 * checkCrlProfile applies MUST/SHOULD rules, in a fixed order, to the issuer, next update,
 * version, CRL extensions and each revoked entry's extensions. It hands raw encoded extensions to
 * checkOtherExtensions, which rejects encoded duplicates of API-settable extensions and critical
 * unknown ones. The first failed rule stops validation.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.AccessDescription;
import com.rsa.jsafe.cert.DistributionPoint;
import com.rsa.jsafe.cert.IssuerInformation;
import com.rsa.jsafe.cert.ObjectID;
import com.rsa.jsafe.cert.Version;
import com.rsa.jsafe.crl.CRLCreationException;
import com.rsa.jsafe.crl.CRLCreationParameterSpec;
import com.rsa.jsafe.crl.IssuingDistributionPoint;
import com.rsa.jsafe.crl.RevokedCertificate;
import com.rsa.jsafe.crl.X509CRLEntryExtensionSpec;
import com.rsa.jsafe.crl.X509CRLExtensionSpec;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class CrlProfileValidator {

    /**
     * The seven CRL-level extension OIDs that the extension spec can set directly.
     * checkOtherExtensions rejects any of these that arrives as an encoded extension instead.
     */
    private static final List crlApiExtensions = Collections.unmodifiableList(
            Arrays.asList(new ObjectIdentifier2[]{ObjectIdentifier.AUTHORITY_KEY_ID, ObjectIdentifier.ISSUER_ALT_NAME,
                    ObjectIdentifier.CRL_NUMBER, ObjectIdentifier.DELTA_CRL_INDICATOR, ObjectIdentifier.ISSUING_DISTRIBUTION_POINT,
                    ObjectIdentifier.FRESHEST_CRL, ObjectIdentifier.AUTHORITY_INFO_ACCESS}));

    /**
     * The three entry-level counterparts of crlApiExtensions, used for each revoked certificate's
     * encoded extensions.
     */
    private static final List entryApiExtensions = Collections.unmodifiableList(
            Arrays.asList(new ObjectIdentifier2[]{ObjectIdentifier.REASON_CODE, ObjectIdentifier.INVALIDITY_DATE,
                    ObjectIdentifier.CERTIFICATE_ISSUER}));

    /**
     * Implementations report a profile violation by throwing CRLCreationException.
     */
    public abstract void validate(IssuerInformation info,
                                  CRLCreationParameterSpec param, Asn1Value asn1Crl)
                                       throws CRLCreationException;

    static void checkCriticalExtensions(CRLCreationParameterSpec s)
                                      throws CRLCreationException {

        // getExtensions is dereferenced without a null check here, unlike in checkCrlProfile, so
        // the spec must carry an extension spec before this is called.
        X509CRLExtensionSpec eS= s.getExtensions();
        // Each check below fails only when an OID is listed as critical but the matching getter
        // returns null. OIDs outside these five are not examined.
        Set critExt= eS.getCriticalExtOIDS();

        if (critExt.contains(ObjectID.AUTH_KEY_ID_EXTN) && eS.getAuthKeyId() == null) {
            throw new CRLCreationException("Authority key identifier extension OID was set as critical, but the extension was not set.");
        }

        if (critExt.contains(ObjectID.AUTH_INFO_ACCESS_EXTN) &&
                eS.getAuthorityAccessInformation() == null) {
            throw new CRLCreationException("Authority information access extension OID was set as critical, but the extension was not set.");
        }

        if (critExt.contains(ObjectID.FRESHEST_CRL_EXTN) && eS.getFreshestCRL() == null) {
            throw new CRLCreationException("Freshest CRL extension OID was set as critical, but the extension was not set.");
        }

        if (critExt.contains(ObjectID.ISSUER_ALT_NAME_EXTN) &&
                eS.getIssuerAlternativeNames() == null) {
            throw new CRLCreationException("Issuer alternative name extension OID was set as critical, but the extension was not set.");
        }

        if (critExt.contains(ObjectID.ISSUING_DIST_POINT_EXTN) &&
                eS.getIssuingDistributionPoint() == null) {
            throw new CRLCreationException("Issuing distribution point extension OID was set as critical, but the extension was not set.");
        }

    }

    // Sometimes certain extensions may not be set through the API, but it's possible to set them
    // as an "Unknown Extension". This method checks for this.

    static void checkOtherExtensions(List ext, int comp, List ceApiExtensions)
                                       throws CRLCreationException {

        Iterator itr= ext.iterator();
        while (itr.hasNext()) {
            // Each list element is taken to be the DER bytes of one Extension structure; any other
            // element type fails the cast.
            byte[] DERExt= (byte[]) itr.next();

            // Decodes against the "Extension" definition starting at offset 0; decoding errors
            // propagate to the caller.
            Asn1Value extSpec= Asn1Util.decode("Extension", DERExt, 0);

            // comp is passed through unchanged; checkCrlProfile passes 1 for CRL-level lists and 2
            // for entry-level lists.
            CertExtension certExt= new CertExtension(extSpec, comp);

            ObjectIdentifier2 extensionId = certExt.getExtensionId();
            // The rules in checkCrlProfile read the spec's typed getters, so an API-settable
            // extension supplied as raw bytes would bypass them and is refused.
            if (ceApiExtensions.contains(extensionId)) {
                throw new CRLCreationException("An extension that can be created via the " +
                           "API has been encoded, hence validation is not possible: " + certExt);
            }

            // An unknown extension passes only when it is non-critical; a known, non-API extension
            // passes either way.
            if (extensionId.isUnknown() && certExt.isCritical()) {
                throw new CRLCreationException("Unknown extension is marked as critical: " +
                                                                     certExt);
            }
        }
    }

    static void checkCrlProfile(IssuerInformation i, CRLCreationParameterSpec s,
                                    Asn1Value c) {

        // Checked CRLCreationExceptions thrown in this block reach the caller through rethrow,
        // which is why the method declares no throws clause.
        try {
            // Both a missing name and an empty name string count as absent.
            if (i.getIssuerName() == null ||
                !(i.getIssuerName().getName().length() > 0)) {
                throw new CRLCreationException("Issuer name MUST be present");
            }

            if (s.getNextUpdate() == null) {
                throw new CRLCreationException("Next update date MUST be specified");
            }

            X509CRLExtensionSpec eS = s.getExtensions();
            // eS is tested for null first, so every later use of eS in this method can dereference
            // it.
            if (eS == null || eS.getAuthKeyId() == null || eS.getCRLNumber() == null) {
                throw new CRLCreationException("Authority Key Identifier and " +
                    "CRL number extensions " +
                    "MUST be specified");
            }

            // Because extensions are mandatory at this point, a version other than V2 is always
            // rejected.
            if (s.getVersion() != Version.V2) {
                throw new CRLCreationException("Version MUST be V2 if extensions are " +
                                                                        "present");
            }

            Set critExt= eS.getCriticalExtOIDS();

            if (eS.getAuthKeyId().getKeyIdentifier() == null) {
                throw new CRLCreationException("Key identifier MUST be specified");
            }

            // Criticality is read from the OID set, separately from whether each extension is
            // present.
            if (critExt.contains(ObjectID.CRL_NUMBER_EXTN)) {
                throw new CRLCreationException("CRL number MUST not be " +
                    "critical");
            }

            if (critExt.contains(ObjectID.ISSUER_ALT_NAME_EXTN)) {
                throw new CRLCreationException("Issuer Alt Name extension SHOULD not " +
                    "be critical");
            }

            if (eS.isDeltaCRL()) {
                // A delta CRL must list the delta CRL indicator OID among its critical extensions.
                if (!critExt.contains(ObjectID.DELTA_CRL_INDICATOR_EXTN)) {
                    throw new CRLCreationException("Delta CRL indicator MUST be " +
                        "critical");
                }
            }

            IssuingDistributionPoint iDP = eS.getIssuingDistributionPoint();
            if (iDP != null) {
                if (!critExt.contains(ObjectID.ISSUING_DIST_POINT_EXTN)) {
                    throw new CRLCreationException("The issuing distribution point " +
                        "extension MUST be critical");
                }

                if (iDP.isOnlyContainsAttributeCerts()) {
                    throw new CRLCreationException("CRL issuers MUST set the " +
                        "onlyContainAttributeCerts to FALSE");
                }

                // A point with all five fields false or null would encode as an empty SEQUENCE.
                // Setting any one of them, e.g. only onlyContainsUserCerts, passes this check.
                if (iDP.isIndirectCRL() == false &&
                    iDP.isOnlyContainsCACerts() == false &&
                    iDP.isOnlyContainsUserCerts() == false &&
                    iDP.getDistributionPointName() == null &&
                    iDP.getOnlySomeReasons() == null) {
                    throw new CRLCreationException("CRL issuers MUST not issue CRLs " +
                        "where the DER encoding of the issuing " +
                        "distribution point extension is an " +
                        "empty sequence");
                }
            }

            List freshCRL = eS.getFreshestCRL();
            if (freshCRL != null) {
                // The delta check is made only when a freshest CRL list is present, so an empty
                // list still counts as present.
                if (eS.isDeltaCRL()) {
                    throw new CRLCreationException("Freshest CRL extension MUST NOT " +
                        "appear in delta CRLs");
                }

                if (critExt.contains(ObjectID.FRESHEST_CRL_EXTN)) {
                    throw new CRLCreationException("Freshest CRL extension MUST NOT " +
                        "be critical");
                }

                Iterator itr= freshCRL.iterator();
                while (itr.hasNext()) {
                    DistributionPoint dP = (DistributionPoint) itr.next();
                    // Every distribution point in the list is checked; the first one carrying a
                    // cRLIssuer or reason flags fails.
                    if (dP.getCrLIssuer() != null || dP.getReasonFlags() != null) {
                        throw new CRLCreationException("Reasons and cRLIssuer MUST be " +
                            "omitted from this CRL extension");
                    }
                }
            }

            List accessInfo = eS.getAuthorityAccessInformation();
            if (accessInfo != null) {
                if (critExt.contains(ObjectID.AUTH_INFO_ACCESS_EXTN)) {
                    throw new CRLCreationException("Authority access info extension " +
                        "MUST NOT be set as critical");
                }

                Iterator itr= accessInfo.iterator();
                while (itr.hasNext()) {
                    AccessDescription aD = (AccessDescription) itr.next();
                    // Calling equals on the constant means a null access method also fails,
                    // instead of throwing NullPointerException.
                    if (!ObjectID.CA_ISSUERS_ACCESS_METHOD .equals(aD.getAccessMethod())) {
                        throw new CRLCreationException("Access method types other than " +
                            "id-ad-caIssuers MUST NOT be included");
                    }
                }
            }

            List revCerts = s.getRevokedCertificates();

            // A null revoked-certificate list is skipped, as is each entry whose extension spec is
            // null.
            if (revCerts != null) {
                Iterator itr= revCerts.iterator();
                while (itr.hasNext()) {
                    RevokedCertificate rC = (RevokedCertificate) itr.next();
                    X509CRLEntryExtensionSpec entryEx = rC.getExtensions();

                    if (entryEx != null) {
                        Set entryCritExt= entryEx.getCriticalExtOIDS();

                        if (entryCritExt.contains(ObjectID.REASON_EXTN)) {
                            throw new CRLCreationException("Reason code MUST NOT be critical");
                        }

                        if (entryCritExt.contains(ObjectID.INVALIDITY_DATE_EXTN)) {
                            throw new CRLCreationException("Invalidity date MUST NOT be " +
                                "critical");
                        }

                        // The message names reason value 0 as unspecified; any entry with that
                        // value is rejected.
                        if (entryEx.getCRLReason() == 0) {
                            throw new CRLCreationException("Reason code SHOULD be absent " +
                            "instead of using the unspecified(0) reasonCode value");
                        }

                        // Reason value 8, named removeFromCRL in the message, is allowed only when
                        // the CRL-level spec marks a delta CRL.
                        if ( (!eS.isDeltaCRL()) && entryEx.getCRLReason() ==
                                8) {

                            throw new CRLCreationException("removeFromCRL may only " +
                                "appear in delta CRLs");

                        }

                        // Unlike reason and invalidity date, a present certificate issuer
                        // extension must be critical.
                        if (entryEx.getCertificateIssuers() != null &&
                                !entryCritExt.contains(ObjectID.CERT_ISSUER_EXTN)) {
                            throw new CRLCreationException(
                               "Certificate issuer extension MUST be critical");
                        }

                        if (entryEx.getOtherExtensions() != null) {
                            // Entry-level raw extensions are checked against the entry-level API
                            // list, with comp 2.
                            checkOtherExtensions(entryEx.getOtherExtensions(),
                                                             2,
                                                             entryApiExtensions);
                        }
                    }
                }
            }

            if (eS.getOtherExtensions() != null) {
                // CRL-level raw extensions are checked last, after every entry has passed.
                checkOtherExtensions(eS.getOtherExtensions(),
                                             1, crlApiExtensions);
            }
        } catch (Throwable transformed) {
            // rethrow never returns; the throw keyword only lets the method end here.
            throw rethrow(transformed);
        }
    }

    public abstract String getProfileName();

    // Throws the given throwable unchanged without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so this cast has no runtime effect and the original throwable, checked or
        // not, is thrown unchanged; the RuntimeException return type lets callers write "throw
        // rethrow(x)".
        throw (T) thrown;
    }

}
