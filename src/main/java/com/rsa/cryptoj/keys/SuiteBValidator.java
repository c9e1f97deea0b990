/*
 * Checks certificates, CRLs and keys against Suite B rules. isSuiteBKeyAlgorithm pairs an ECDSA
 * signature OID with the matching curve of the signer's key. The certificate and CRL signature
 * checks pass it the OID resolved from getSigAlgOID. isSuiteBCertificateChain routes a certificate
 * to the root, intermediate or anchor checks, each a chain of extension-criticality, key-usage,
 * basic-constraints and policy tests. The remaining helpers compare EC curve orders and inspect
 * CRL version and extensions.
 */
package com.rsa.cryptoj.keys;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;
import java.security.interfaces.ECPublicKey;

public class SuiteBValidator
{
    public static boolean isSuiteBKeyAlgorithm(ObjectIdentifier2 keyToCheck, PublicKey keyVal)
    {
        if (keyVal == null)
        {
            // Without a key, only the OID is checked: ECDSA with SHA-256 or SHA-384 passes and any
            // other OID fails.
            return (ObjectIdentifier.ECDSA_WITH_SHA256.equals(keyToCheck) || ObjectIdentifier.ECDSA_WITH_SHA384
            .equals(keyToCheck));
        }
        else
        {
            try
            {
                // The key's SubjectPublicKeyInfo is re-decoded to reach algorithm.parameters,
                // which for an EC key holds the named-curve OID.
                AnyValue parms = (AnyValue) Asn1Util.decode(
                    "SubjectPublicKeyInfo", keyVal.getEncoded(), 0)
                    .withName("algorithm").withName("parameters");
            
                // tag 5 is an ASN.1 NULL, which carries no curve
                if ( parms != null && Asn1Util.tagNumber(parms.getTagValue().getTag()) != 5)
                {
                    byte[] curveEncoded = parms.getEncodedCopy();
                
                    ObjectIdentifier2 curveOid = (ObjectIdentifier2) Asn1Util
                        .decode(ObjectIdentifierType.INSTANCE, curveEncoded, 0);
                
                    // SHA-256 requires P-256 and SHA-384 requires P-384. For example, ECDSA with
                    // SHA-384 over a P-256 key returns false, and other OIDs fall through to
                    // false.
                    if (ObjectIdentifier.ECDSA_WITH_SHA256.equals(keyToCheck))
                    {
                        return curveOid.equals(ObjectIdentifier.CURVE_P256.toObjectIdentifier());
                    }
                    else if (ObjectIdentifier.ECDSA_WITH_SHA384.equals(keyToCheck))
                    {
                        return curveOid.equals(ObjectIdentifier.CURVE_P384.toObjectIdentifier());
                    }
                }
            }
            catch (Asn1Exception ex)
            {}
        }
        
        // Reached for absent or NULL parameters, for other OIDs, and for parameters that fail to
        // decode.
        return false;
    }
    
    public static boolean isSuiteBCertificate(X509CertImpl cert)
    {
        // Get the certificate algorithm
        String alg = CertificateAccess.getNameValue(cert);
        
        byte[] parms = CertificateAccess.getNameBytes(cert);
        
        // Accepts only EC keys on P-256 or P-384, unlike ProfileValidator.isEcSuiteB, which also
        // admits P-521. Decoding failures give false.
        if ("EC".equals(alg) && parms != null)
        {
            try
            {   
                ObjectIdentifier2 curveOid = (ObjectIdentifier2) Asn1Util.decode(
                    ObjectIdentifierType.INSTANCE, parms, 0);
                
                return curveOid.equals(ObjectIdentifier.CURVE_P256.toObjectIdentifier())
                    || curveOid.equals(ObjectIdentifier.CURVE_P384.toObjectIdentifier());
                
            }
            catch (Asn1Exception ex)
            {}
        }
        
        return false;
    }
    
    public static boolean isSuiteBSignature(X509CertImpl cert, PublicKey keyVal)
    {
        // The certificate's signature OID string is resolved to an ObjectIdentifier2 before the
        // curve-pairing check.
        return isSuiteBKeyAlgorithm(NameTypeRegistry.findByName(
            3, cert.getSigAlgOID()), keyVal);
    }
    
    public static boolean isCurveOrderCompatible(PublicKey key1, PublicKey key2) throws InvalidKeyException
    {
        // A null key2 counts as compatible.
        if (key2 == null)
        {
            return true;
        } 
        else if (key1 instanceof ECPublicKey && key2 instanceof ECPublicKey)
        {
            BigInteger temp1 = ((ECPublicKey) key2).getParams().getOrder();
            BigInteger temp2 = ((ECPublicKey) key1).getParams().getOrder();
            
            // BigInteger.compareTo returns -1, 0 or 1, so this is true when key2's curve order is
            // at least key1's. Example: key1 on P-384 with key2 on P-256 gives false, since the
            // P-256 order is smaller. A non-EC key, or a null key1, throws.
            return temp1.compareTo(temp2) != -1;
        }
        else
            throw new InvalidKeyException("Unsupported Public Key for Suite B");
    }
    
    /**
     * The X509CRL version number is 1-based, so 2 here means the second CRL version.
     */
    public static boolean isVersion2Crl(X509CRL crl)
    {
        return crl.getVersion() == 2;
    }
    
    public static boolean isCrlSignatureSuiteB(X509CRL crl, PublicKey key)
    {
        return isSuiteBKeyAlgorithm(NameTypeRegistry.findByName(
            3, crl.getSigAlgOID()), key);
    }
    
    public static boolean isSuiteBCertificateChain(X509Certificate certificate)
    {
        boolean isValid = false;
        
        // An ineligible certificate gives false. A self-issued CA takes the root checks, another
        // CA the intermediate checks, and a non-CA the anchor checks.
        if (X500NameEncoder.isEligible(certificate))
        {
            if (certificate.getIssuerX500Principal()
                .equals(certificate.getSubjectX500Principal())
                && X500NameEncoder.isCertificateAuthority(certificate))
            {
                isValid = isSuiteBRootCert(certificate);
            }
            else if (X500NameEncoder.isCertificateAuthority(certificate))
            {
                isValid = isSuiteBIntermediate(certificate);
            }
            else
            {
                isValid = isSuiteBAnchor(certificate);
            }
        }
        
        return isValid;
    }
    
    static boolean hasKeyIdentifier(X509Extension keyId)
    {
        // Typed as X509Extension so that certificates and CRLs can share it. It is true only when
        // the authority key identifier extension exists and carries its keyIdentifier field.
        Asn1Value keyIdentifier = X500NameEncoder.getExtension(keyId,
            ObjectIdentifier.AUTHORITY_KEY_IDENTIFIER);
        return (keyIdentifier != null && (Asn1OctetString) keyIdentifier
            .withName("keyIdentifier") != null);
    }
    
    public static boolean hasNoUniqueIds(X509CertImpl cert) {
        // Both IDs must be absent; if either one is present, the check fails.
        return (cert.getIssuerUniqueID() == null && cert.getSubjectUniqueID() == null);
    }
    
    public static boolean isSuiteBCrl(X509CRL crl)
    {
        // The authority key identifier must be non-critical and carry a keyIdentifier, and the CRL
        // number extension must be non-critical.
        return X500NameEncoder.isNonCritical(crl, ObjectIdentifier.AUTHORITY_KEY_IDENTIFIER)
            && hasKeyIdentifier(crl)
            && X500NameEncoder.isNonCritical(crl, ObjectIdentifier.CRL_NUMBER);
    }
    
    public static boolean isVersion3(X509CertImpl cert)
    {
        return cert.getVersion() == 3;
    }
    
    static boolean isSuiteBRootCert(X509Certificate certificate)
    {
        // getBasicConstraints returns Integer.MAX_VALUE for a CA with no path-length limit, so a
        // root with any pathLenConstraint fails.
        return X500NameEncoder
            .isNonCritical(certificate, ObjectIdentifier.SUBJECT_KEY_IDENTIFIER)
            && X500NameEncoder.isCritical(certificate, ObjectIdentifier.KEY_USAGE)
            && hasCertSignAndCrlUsage(certificate)
            && X500NameEncoder.isCritical(certificate, ObjectIdentifier.BASIC_CONSTRAINTS)
            && X500NameEncoder.isCertificateAuthority(certificate)
            && certificate.getBasicConstraints() == Integer.MAX_VALUE;
    }
    
    static boolean isSuiteBIntermediate(X509Certificate certificate)
    {
        // Uses the root's key-usage and basic-constraints rules and adds an authority key
        // identifier and qualifier-free policies. The path length is not checked.
        return X500NameEncoder.isNonCritical(certificate, ObjectIdentifier.AUTHORITY_KEY_IDENTIFIER)
            && hasKeyIdentifier(certificate)
            && X500NameEncoder.isNonCritical(certificate, ObjectIdentifier.SUBJECT_KEY_IDENTIFIER)
            && X500NameEncoder.isCritical(certificate, ObjectIdentifier.KEY_USAGE)
            && hasCertSignAndCrlUsage(certificate)
            && X500NameEncoder.isCritical(certificate, ObjectIdentifier.BASIC_CONSTRAINTS)
            && X500NameEncoder.isCertificateAuthority(certificate)
            && X500NameEncoder.isNonCritical(certificate, ObjectIdentifier.CERTIFICATE_POLICIES)
            && hasValidPolicies(certificate);
    }
    
    static boolean isSuiteBEndEntity(X509Certificate certificate)
    {
        // Applies the intermediate rules plus the unlimited path-length test used for roots.
        return X500NameEncoder.isNonCritical(certificate, ObjectIdentifier.AUTHORITY_KEY_IDENTIFIER)
            && hasKeyIdentifier(certificate)
            && X500NameEncoder.isNonCritical(certificate, ObjectIdentifier.SUBJECT_KEY_IDENTIFIER)
            && X500NameEncoder.isCritical(certificate, ObjectIdentifier.KEY_USAGE)
            && hasCertSignAndCrlUsage(certificate)
            && X500NameEncoder.isCritical(certificate, ObjectIdentifier.BASIC_CONSTRAINTS)
            && X500NameEncoder.isCertificateAuthority(certificate)
            && certificate.getBasicConstraints() == Integer.MAX_VALUE
            && X500NameEncoder.isNonCritical(certificate, ObjectIdentifier.CERTIFICATE_POLICIES)
            && hasValidPolicies(certificate);
    }
    
    static boolean isSuiteBAnchor(X509Certificate certificate)
    {
        // Needs digitalSignature or keyAgreement instead of certificate-signing bits, and adds the
        // subject-name rule from isSubjectConstraintValid. No basic-constraints check is made.
        return X500NameEncoder.isNonCritical(certificate, ObjectIdentifier.AUTHORITY_KEY_IDENTIFIER)
            && hasKeyIdentifier(certificate)
            && X500NameEncoder.isCritical(certificate, ObjectIdentifier.KEY_USAGE)
            && hasDigitalSignatureOrKeyAgreement(certificate)
            && X500NameEncoder.isNonCritical(certificate, ObjectIdentifier.CERTIFICATE_POLICIES)
            && hasValidPolicies(certificate)
            && isSubjectConstraintValid(certificate);
    }
    
    static boolean hasValidPolicies(X509Certificate certificate)
    {
        Asn1Value policies = X500NameEncoder.getExtension(certificate,
            ObjectIdentifier.CERTIFICATE_POLICIES);
        
        if (policies != null)
        {
            // Every entry needs a policyIdentifier and no policyQualifiers, and the first entry
            // with qualifiers returns false. A present but empty sequence passes, while an absent
            // extension fails.
            for (int i = 0; i < policies.size(); i++)
            {
                Asn1Value policy = policies.elementAt(i);
                String policyId = policy.withName("policyIdentifier")
                    .toString();
                Asn1Value qualifiers = policy.withName("policyQualifiers");
            
                if (policyId != null && qualifiers == null)
                {
                    continue;
                }
            
                return false;
            }
        
            return true;
        }
        
        return false;
    }
    
    static boolean hasCertSignAndCrlUsage(X509Certificate certificate)
    {
        boolean[] bits = certificate.getKeyUsage();
        
        // The length test keeps indexes 5 and 6 in range, and a null array fails.
        return (bits != null && bits.length >= 7)
            // KeyCertSign and CRLSign must be true 
            && (bits[5] 
             && bits[6]);
    }
    
    static boolean hasDigitalSignatureOrKeyAgreement(X509Certificate certificate)
    {
        boolean[] bits = certificate.getKeyUsage();
        
        // Bit 0 is digitalSignature and bit 4 is keyAgreement; either one is enough.
        return (bits != null && bits.length >= 5) 
            && (bits[0]
             || bits[4]);
    }
    
    static boolean isSubjectConstraintValid(X509Certificate certificate)
    {
        // An empty subject DN needs a critical subject alternative name. A non-empty subject that
        // has that extension needs it non-critical, and a non-empty subject without it passes.
        if (certificate.getSubjectX500Principal().getName().equals(""))
        {
            return X500NameEncoder.isCritical(certificate,
                ObjectIdentifier.SUBJECT_ALT_NAME);
        }
        else if (certificate.getExtensionValue(ObjectIdentifier.SUBJECT_ALT_NAME.toString()) != null)
        {
            return X500NameEncoder.isNonCritical(certificate,
                ObjectIdentifier.SUBJECT_ALT_NAME);
        }
        
        return true;
    }
}
