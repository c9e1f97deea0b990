/*
 * Decides whether an X.509 certificate meets a certificate profile by chaining static boolean
 * checks that stop at the first failure. isChainCompliant and isCompliantWithFlags choose a role
 * from issuer/subject equality and the CA test, then call the root, end-entity or intermediate
 * checks. Those checks combine version and key-usage rules, signature hash, key algorithm and
 * size, subject attributes, policies and extension criticality. A flags bitmask relaxes or adds
 * particular checks, and a mode value of 0, 1 or 2 selects the allowed hashes and the RSA size
 * rule. The static tables are filled once in the static block.
 */
package com.rsa.cryptoj.keys;

import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

public class ProfileValidator
{
    /**
     * Mode 0 accepts every hash in ALL_HASHES, MD5 included, and applies the flag-based RSA
     * minimum. The end-entity checks pass mode 1 and the intermediate checks pass mode 2.
     */
    static final int MODE_NONE = 0;
    
    private static final String CLAUSE_B = "V1.0, Clause 5.(b)";
    
    private static final String CLAUSE_C = "V1.0, Clause 5.(c)";
    
    private static final String CLAUSE_D = "V1.0, Clause 5.(d)";
    
    private static final String CLAUSE_E = "V1.0, Clause 5.(e)";
    
    private static final int RSA_1024_BITS = 1024;
    
    private static final int RSA_2048_BITS = 2048;
    
    /**
     * LEGACY_FLAG lets a subject without the profile-clause attribute pass
     * hasValidDirectoryString. STRICT_FLAG makes hasRequiredKeyUsage use hasSignKeyUsage instead
     * of hasExactKeyUsage.
     */
    private static final int LEGACY_FLAG = 0x01;
    
    private static final int STRICT_FLAG = 0x02;
    
    /**
     * A certificate whose notBefore is earlier than START_DATE skips the v3 key-usage and
     * basic-constraints rules. RSA_TRANSITION_DATE divides the 1024-bit and 2048-bit RSA minimums.
     */
    private static final Date START_DATE = new GregorianCalendar(2006, 10, 01).getTime();
    
    private static final Date RSA_TRANSITION_DATE = new GregorianCalendar(2011, 00, 01)
        .getTime();
    
    /**
     * Maps signature-algorithm OID strings, in the form getSigAlgOID returns, to a hash name. RSA,
     * DSA and ECDSA variants with the same hash share one name, and an OID missing from the map
     * fails hasAcceptedSignatureAlgorithm.
     */
    private static final Map ALGORITHM_BY_OID = new HashMap();
    
    private static final List SUITE_B_HASHES = new ArrayList();
    
    private static final List ALL_HASHES = new ArrayList();
    
    static
    {
        ALGORITHM_BY_OID.put(ObjectIdentifier.MD5_WITH_RSA.toString(), "MD5");
        ALGORITHM_BY_OID.put(ObjectIdentifier.SHA1_WITH_RSA.toString(), "SHA1");
        ALGORITHM_BY_OID.put(ObjectIdentifier.SHA1_WITH_RSA_ALT.toString(), "SHA1");
        ALGORITHM_BY_OID.put(ObjectIdentifier.SHA256_WITH_RSA.toString(), "SHA256");
        ALGORITHM_BY_OID.put(ObjectIdentifier.SHA384_WITH_RSA.toString(), "SHA384");
        ALGORITHM_BY_OID.put(ObjectIdentifier.SHA512_WITH_RSA.toString(), "SHA512");
        
        ALGORITHM_BY_OID.put(ObjectIdentifier.DSA_WITH_SHA1.toString(), "SHA1");
        ALGORITHM_BY_OID.put(ObjectIdentifier.DSA_WITH_SHA1_ALT.toString(), "SHA1");
        ALGORITHM_BY_OID.put(ObjectIdentifier.ECDSA_WITH_SHA1.toString(), "SHA1");
        ALGORITHM_BY_OID.put(ObjectIdentifier.ECDSA_WITH_SHA256.toString(), "SHA256");
        ALGORITHM_BY_OID.put(ObjectIdentifier.ECDSA_WITH_SHA384.toString(), "SHA384");
        ALGORITHM_BY_OID.put(ObjectIdentifier.ECDSA_WITH_SHA512.toString(), "SHA512");
        
        SUITE_B_HASHES.add("SHA1");
        SUITE_B_HASHES.add("SHA256");
        SUITE_B_HASHES.add("SHA384");
        SUITE_B_HASHES.add("SHA512");
        
        ALL_HASHES.add("MD5");
        // ALL_HASHES is SUITE_B_HASHES plus MD5, so only mode 0 admits MD5.
        ALL_HASHES.addAll(SUITE_B_HASHES);
    }
    
    public static int getCheckMask()
    {
        // 31 is 0x1F, the OR of every flag bit this class tests: 0x01, 0x02, 0x04, 0x08 and 0x10.
        return 31;
    }
    
    private static boolean isEcSuiteB(X509CertImpl cert)
    {
        // The bytes are decoded as a named-curve OID, and P-256, P-384 and P-521 pass. Null bytes,
        // or bytes that fail to decode, give false.
        byte[] parms = CertificateAccess.getNameBytes(cert);
        
        if (parms != null)
        {
            try
            {
                ObjectIdentifier2 curveOid = (ObjectIdentifier2) Asn1Util.decode(
                    ObjectIdentifierType.INSTANCE, parms, 0);
                return curveOid.equals(ObjectIdentifier.CURVE_P256.toObjectIdentifier())
                    || curveOid.equals(ObjectIdentifier.CURVE_P384.toObjectIdentifier())
                    || curveOid.equals(ObjectIdentifier.CURVE_P521.toObjectIdentifier());
            }
            catch (Asn1Exception ex)
            {
                // unreadable curve parameters are treated as not compliant
            }
        }
        
        return false;
    }
    
    static boolean isValidProfile(X509Certificate certificate)
    {
        // The version rule comes first, so the key-usage check runs only when isVersionAllowed
        // passes.
        return isVersionAllowed(certificate) && hasSignKeyUsage(certificate);
    }
    
    public static boolean isCompliantWithFlags(X509Certificate certificate, int flags)
    {
        // Only a self-issued certificate, with issuer equal to subject, reaches the root checks;
        // any other certificate gives false.
        return certificate.getIssuerX500Principal().equals(
            certificate.getSubjectX500Principal())
            && isCompliantRoot(certificate, flags);
    }
    
    static boolean isAcceptableKey(X509Certificate certificate, int mode, int flags)
    {
        X509CertImpl x509 = (X509CertImpl) certificate;
        
        String alg = CertificateAccess.getNameValue(x509);
        
        // EC keys are judged only by their curve, ignoring mode and flags. RSA keys are judged by
        // modulus size, and any other algorithm name fails.
        if (alg.equals("EC"))
        {
            return isEcSuiteB(x509);
        }
        else if (alg.equals("RSA"))
        {
            return isRsaKeySizeValid(certificate, mode, flags);
        }
        else
        {
            return false;
        }
    }
    
    static boolean isPolicyCompliant(X509Certificate certificate, List validPolicies)
    {
        // The extension-presence test comes first, so hasAllowedPolicy runs only on a certificate
        // that has the policies extension.
        return X500NameEncoder.hasExtension(certificate, ObjectIdentifier.CERTIFICATE_POLICIES)
            && hasAllowedPolicy(certificate, validPolicies)
            && isRestrictedPolicy(certificate);
    }
    
    public static boolean isChainCompliant(X509Certificate certificate,
        List validPolicies, int flags)
    {
        boolean isValid = false;
        
        // An ineligible certificate gives false. A self-issued CA goes to the root checks, any
        // other CA to isCompliantEndEntity, and a non-CA to isCompliantIntermediate.
        if (X500NameEncoder.isEligible(certificate))
        {
            if (certificate.getIssuerX500Principal()
                .equals(certificate.getSubjectX500Principal())
                && X500NameEncoder.isCertificateAuthority(certificate))
            {
                isValid = isCompliantRoot(certificate, flags);
            }
            else if (X500NameEncoder.isCertificateAuthority(certificate))
            {
                isValid = isCompliantEndEntity(certificate, flags);
            }
            else
            {
                isValid = isCompliantIntermediate(certificate, validPolicies, flags);
            }
        }
        
        return isValid;
    }
    
    private static boolean hasValidNameAttributes(X500Principal subject)
    {
        // When the conditional attribute is present, the dependent and the required attributes
        // must both be present too. Without it, the result depends only on the required attribute.
        if (X500NameEncoder.hasAttribute(subject, ObjectIdentifier.CONDITIONAL_NAME_ATTRIBUTE))
        {
            return X500NameEncoder.hasAttribute(subject, ObjectIdentifier.DEPENDENT_NAME_ATTRIBUTE)
                && X500NameEncoder.hasAttribute(subject, ObjectIdentifier.REQUIRED_NAME_ATTRIBUTE);
        }
        else
        {
            X500NameEncoder.hasAttribute(subject, ObjectIdentifier.DEPENDENT_NAME_ATTRIBUTE);
            return X500NameEncoder.hasAttribute(subject, ObjectIdentifier.REQUIRED_NAME_ATTRIBUTE);
        }
    }
    
    private static boolean hasValidDirectoryString(X500Principal subject, int flags)
    {
        if (X500NameEncoder.hasAttribute(subject, ObjectIdentifier.PROFILE_CLAUSE))
        {
            // The attribute value is re-decoded as a DirectoryString and must equal one of the
            // four clause strings exactly, so any difference in case or spacing fails.
            byte[] entry = X500NameEncoder
                .getAttribute(subject, ObjectIdentifier.PROFILE_CLAUSE).getEncodedCopy();
            String clause = Asn1Util.decode("DirectoryString", entry, 0)
                .toString();
            
            return clause.equals(CLAUSE_B) || clause.equals(CLAUSE_C)
                || clause.equals(CLAUSE_D) || clause.equals(CLAUSE_E);
        }
        else
        {
            return (flags & LEGACY_FLAG) != 0;
        }
    }
    
    static boolean hasExactKeyUsage(X509Certificate certificate)
    {
        boolean[] bits = certificate.getKeyUsage();
        
        // A null array fails. Otherwise keyCertSign and cRLSign must be set and the other seven
        // bits clear, so a CA key that also has digitalSignature fails.
        return (bits != null)
            && (!bits[0] // DigitalSignature
                && !bits[1] // NonRepudiation
                && !bits[2] // KeyEncipherment
                && !bits[3] // DataEncipherment
                && !bits[4] // KeyAgreement
                && bits[5] // KeyCertSign
                && bits[6] // CrlSign
                && !bits[7] // EncipherOnly
            && !bits[8]);
    }
    
    static boolean isCompliantEndEntity(X509Certificate certificate, int flags)
    {
        // Mode 1 here selects SUITE_B_HASHES and the RSA rule that looks only at notBefore.
        return isCompliantTrustAnchor(certificate, flags)
            && hasAcceptedSignatureAlgorithm(certificate, 1)
            && isAcceptableKey(certificate, 1, flags);
    }
    
    private static boolean isRsaKeySizeValid(X509Certificate certificate, int mode,
        int flags)
    {
        RSAPublicKey publicKey = (RSAPublicKey) certificate.getPublicKey();
        
        switch (mode)
        {
        case MODE_NONE:
            // In mode 0, flag bit 0x08 lowers the minimum modulus to 1024 bits; without it, 2048
            // bits are required.
            if ((flags & 8) != 0)
            {
                return publicKey.getModulus().bitLength() >= RSA_1024_BITS;
            }
            else
            {
                return publicKey.getModulus().bitLength() >= RSA_2048_BITS;
            }
            
        case 2:
            // In mode 2, a certificate starting on or after the transition needs 2048 bits, one
            // ending on or before it may use 1024, and one spanning it needs 2048. Example: a
            // 1024-bit key valid from before the transition to after it reaches the last branch
            // and fails.
            if (RSA_TRANSITION_DATE.compareTo(certificate.getNotBefore()) <= 0)
            {
                return publicKey.getModulus().bitLength() >= RSA_2048_BITS;
            }
            else if (RSA_TRANSITION_DATE.compareTo(certificate.getNotAfter()) >= 0)
            {
                return publicKey.getModulus().bitLength() >= RSA_1024_BITS;
            }
            else
            {
                return publicKey.getModulus().bitLength() >= RSA_2048_BITS;
            }
            
        case 1:
            // Mode 1 looks only at notBefore: a certificate starting on or after the transition
            // needs 2048 bits, and one starting before it needs 1024.
            if (RSA_TRANSITION_DATE.compareTo(certificate.getNotBefore()) <= 0)
            {
                return publicKey.getModulus().bitLength() >= RSA_2048_BITS;
            }
            else
            {
                return publicKey.getModulus().bitLength() >= RSA_1024_BITS;
            }
            
        default:
            // A mode other than 0, 1 or 2 accepts the key without any size check.
            return true;
        }
    }
    
    static boolean hasAllowedPolicy(X509Certificate certificate, List validPolicies)
    {
        Asn1Value policies = X500NameEncoder.getExtension(certificate, ObjectIdentifier.CERTIFICATE_POLICIES);
        
        // Returns true at the first entry whose policyIdentifier string is in validPolicies. No
        // match, or an empty sequence, gives false.
        for (int i = 0; i < policies.size(); i++)
        {
            String policy = policies.elementAt(i).withName("policyIdentifier")
                .toString();
            
            if (validPolicies.contains(policy))
            {
                return true;
            }
        }
        
        return false;
    }
    
    static boolean isCompliantIntermediate(X509Certificate certificate,
        List validPolicies, int flags)
    {
        // Subject checks run first. Mode 2 selects SUITE_B_HASHES and the RSA rule that handles
        // validity spanning the transition.
        return isSubjectCompliant(certificate, flags)
            && isPolicyCompliant(certificate, validPolicies)
            && hasAcceptedSignatureAlgorithm(certificate, 2)
            && isAcceptableKey(certificate, 2, flags);
    }
    
    static boolean isVersionAllowed(X509Certificate certificate)
    {
        // True for any version other than 3, for a v3 certificate whose notBefore is earlier than
        // START_DATE, or for a v3 CA whose basic-constraints extension is critical.
        return certificate.getVersion() != 3
            || START_DATE.compareTo(certificate.getNotBefore()) > 0
            || (X500NameEncoder.isCertificateAuthority(certificate) && X500NameEncoder.isCritical(
                certificate, ObjectIdentifier.BASIC_CONSTRAINTS));
    }
    
    static boolean isSubjectCompliant(X509Certificate certificate, int flags)
    {
        X500Principal subjectName = certificate.getSubjectX500Principal();
        
        // Requires country, organization, organizational unit, surname and serial number
        // attributes. A subject alternative name extension can stand in for the common name, and
        // the validity must fit the 27-month limit.
        return X500NameEncoder.hasAttribute(subjectName, ObjectIdentifier.COUNTRY_NAME)
            && (X500NameEncoder.hasAttribute(subjectName, ObjectIdentifier.COMMON_NAME)
                || X500NameEncoder.hasExtension(certificate, ObjectIdentifier.SUBJECT_ALT_NAME))
            && hasValidDirectoryString(subjectName, flags)
            && hasValidNameAttributes(subjectName)
            && X500NameEncoder.hasAttribute(subjectName, ObjectIdentifier.ORGANIZATIONAL_UNIT_NAME)
            && X500NameEncoder.hasAttribute(subjectName, ObjectIdentifier.SURNAME)
            && X500NameEncoder.hasAttribute(subjectName, ObjectIdentifier.SERIAL_NUMBER)
            && X500NameEncoder.hasAttribute(subjectName, ObjectIdentifier.ORGANIZATION_NAME)
            && isValidityWithinLimit(certificate);
    }
    
    static boolean isRestrictedPolicy(X509Certificate certificate)
    {
        // At least one of CRL distribution points and authority info access must be non-critical,
        // and neither may be marked critical.
        return (X500NameEncoder.isNonCritical(certificate, ObjectIdentifier.CRL_DISTRIBUTION_POINTS) || X500NameEncoder
            .isNonCritical(certificate, ObjectIdentifier.AUTHORITY_INFO_ACCESS))
            && !X500NameEncoder.isCritical(certificate, ObjectIdentifier.CRL_DISTRIBUTION_POINTS)
            && !X500NameEncoder.isCritical(certificate, ObjectIdentifier.AUTHORITY_INFO_ACCESS);
    }
    
    static boolean isCompliantTrustAnchor(X509Certificate certificate, int flags)
    {
        // CRL distribution points must be non-critical, and authority info access must not be
        // critical.
        return hasOptionalPolicy(certificate, flags)
            && X500NameEncoder.isNonCritical(certificate, ObjectIdentifier.CRL_DISTRIBUTION_POINTS)
            && !X500NameEncoder.isCritical(certificate, ObjectIdentifier.AUTHORITY_INFO_ACCESS)
            && isVersionAllowed(certificate)
            && hasRequiredBasicConstraints(certificate, flags)
            && hasRequiredKeyUsage(certificate, flags);
    }
    
    static boolean isValidityWithinLimit(X509Certificate certificate)
    {
        // The limit is notBefore plus 27 months, and a notAfter exactly at the limit passes.
        // GregorianCalendar clamps the day, so a start on the 31st maps to the last day of a
        // shorter target month. The calendar uses the default time zone.
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(certificate.getNotBefore());
        calendar.add(Calendar.MONTH, 27);
        Date limit = calendar.getTime();
        
        return !certificate.getNotAfter().after(limit);
    }
    
    static boolean hasAcceptedSignatureAlgorithm(X509Certificate certificate, int mode)
    {
        String sigAlg = ((String) ALGORITHM_BY_OID.get(certificate.getSigAlgOID()));
        
        if (sigAlg != null)
        {
            // Example: MD5withRSA maps to MD5, which passes in mode 0 but fails in modes 1 and 2.
            return (mode != MODE_NONE ? SUITE_B_HASHES : ALL_HASHES).contains(sigAlg);
        }
        
        return false;
    }
    
    private static boolean hasSignKeyUsage(X509Certificate certificate)
    {
        // A v3 certificate issued on or after START_DATE with no key-usage extension fails. Bits
        // other than 5 and 6 are ignored.
        if (certificate.getVersion() == 3
            && START_DATE.compareTo(certificate.getNotBefore()) <= 0)
        {
            boolean[] bits = certificate.getKeyUsage();
            if (bits != null)
            {
                // check for KeyCertSign and CRLSign
                return (bits[5] && bits[6]);
            }
            else
            {
                return false;
            }
        }
        else
        {
            // non-v3 certificates and those issued before the start date are not checked
            return true;
        }
    }
    
    private static boolean isCompliantRoot(X509Certificate certificate, int flags)
    {
        // Mode 0 allows MD5 and uses the flag-based RSA minimum.
        return isValidProfile(certificate)
            && hasAcceptedSignatureAlgorithm(certificate, MODE_NONE)
            && isAcceptableKey(certificate, MODE_NONE, flags);
    }
    
    private static boolean hasRequiredKeyUsage(X509Certificate certificate, int flags)
    {
        // With STRICT_FLAG, only bits 5 and 6 are required and other bits may also be set. Without
        // it, the exact-usage rule applies.
        if ((flags & STRICT_FLAG) != 0)
        {
            return hasSignKeyUsage(certificate);
        }
        else
        {
            return hasExactKeyUsage(certificate);
        }
    }
    
    private static boolean hasRequiredBasicConstraints(X509Certificate certificate,
        int flags)
    {
        // With flag bit 0x04, a non-critical key-usage extension is accepted; otherwise the
        // key-usage extension must be critical.
        if ((flags & 4) != 0)
        {
            if (X500NameEncoder.isNonCritical(certificate, ObjectIdentifier.KEY_USAGE))
            {
                return true;
            }
        }
        
        return X500NameEncoder.isCritical(certificate, ObjectIdentifier.KEY_USAGE);
    }
    
    private static boolean hasOptionalPolicy(X509Certificate certificate, int flags)
    {
        // Flag bit 0x10 makes the certificate-policies extension mandatory; without it, policies
        // are not checked here.
        if ((flags & 0x10) != 0)
        {
            return X500NameEncoder.hasExtension(certificate, ObjectIdentifier.CERTIFICATE_POLICIES);
        }
        
        return true;
    }
}
