/*
 * Decides a certificate's revocation status from CRLs held in the parameters' cert stores.
 * checkRevocation selects CRLs by the certificate's issuer name. It skips any CRL whose nextUpdate
 * is before the check date, and any CRL whose signature does not verify with the given key. It
 * reports "revoked" as soon as a remaining CRL lists the certificate. The instance field
 * failureReason is overwritten by each skipped CRL, so when no CRL is usable the result carries
 * the reason from the last one skipped.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jcp.X509V1ValidatorParameters;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CrlValidator
{
    /**
     * Supplies the cert stores that are searched and the optional check date used for staleness.
     */
    private final X509V1ValidatorParameters params;
    private final Set trustAnchors;
    /**
     * Holds the reason from the most recently skipped CRL; checkRevocation returns it when no CRL
     * passes both checks.
     */
    private String failureReason;
    private static final String PATH_FAILED_MESSAGE = "CRL path validation failed.";
    private static final String OUTDATED_MESSAGE = "CRL was outdated.";

    CrlValidator(X509V1ValidatorParameters params, CertPath p, TrustAnchor trustAnchor)
    {
        this.params = params;
        trustAnchors = new HashSet();
        trustAnchors.add(trustAnchor);
    }

    /**
     * Merges the matching CRLs from every store into one set, so the same CRL returned by two
     * stores counts once. A failure in any single store aborts the whole lookup as
     * InvalidAlgorithmParameterException.
     */
    private Set findCrls(X509CRLSelector selector) throws InvalidAlgorithmParameterException
    {
        Set crls = new HashSet();
        for (Iterator it = params.getCertStores().iterator(); it.hasNext(); )
        {
            CertStore store = (CertStore)it.next();
            try
            {
                crls.addAll(store.getCRLs(selector));
            }
            catch (CertStoreException e)
            {
                throw new InvalidAlgorithmParameterException(e.getMessage());
            }
        }
        return crls;
    }

    /**
     * Any GeneralSecurityException from verification becomes false, whether it is a bad signature,
     * an unsuitable key or a missing algorithm. The caller then skips that CRL.
     */
    private boolean verifyCrl(X509CRL crl, PublicKey publicKey)
    {
        try
        {
            crl.verify(publicKey);
            return true;
        }
        catch (GeneralSecurityException e)
        {
            return false;
        }
    }

    CrlValidationResult checkRevocation(X509Certificate cert, PublicKey pubKey) throws InvalidAlgorithmParameterException
    {
        X509CRLSelector selector = new X509CRLSelector();
        try
        {
            // The selector matches only CRLs whose issuer equals the certificate's issuer,
            // compared by DER encoding.
            selector.addIssuerName(cert.getIssuerX500Principal().getEncoded());
        }
        catch (IOException e)
        {
            // A failure to encode the issuer name escapes as an unchecked Error with no message.
            throw new Error();
        }

        Set crls = findCrls(selector);

        // Finding no CRLs at all counts as a failed check, not as "not revoked".
        if (crls.isEmpty())
        {
            return new CrlValidationResult(this, "No CRLs were found for certificate.");
        }

        boolean validCrlFound = false;
        for (Iterator it = crls.iterator(); it.hasNext(); )
        {
            X509CRL crl = (X509CRL)it.next();

            // A CRL without nextUpdate is never treated as outdated.
            Date nextUpdate = crl.getNextUpdate();

            if (nextUpdate != null)
            {
                // The check date is the parameters' date if set, otherwise now. For example, a CRL
                // whose nextUpdate is one day before that date is skipped.
                Date compareTo = params.getDate();
                if (compareTo == null)
                {
                    compareTo = new Date();
                }
                if (nextUpdate.before(compareTo))
                {
                    // Skip outdated CRL
                    failureReason = OUTDATED_MESSAGE;
                    continue;
                }
            }

            if (!verifyCrl(crl, pubKey))
            {
                failureReason = PATH_FAILED_MESSAGE;
                continue;
            }

            // The first verified CRL that lists the certificate returns "revoked" at once,
            // whatever other CRLs say. Set iteration order therefore does not change a revoked
            // outcome.
            if (crl.isRevoked(cert))
            {
                return new CrlValidationResult(this, "Certificate has been revoked.");
            }
            else
            {
                validCrlFound = true;
            }
        }

        // The result is valid if at least one CRL was current, verified, and did not list the
        // certificate. For example, if one CRL is outdated and another verifies and omits the
        // certificate, the result is valid. If both are skipped, the last skip reason is reported.
        return validCrlFound ?
               new CrlValidationResult(this) : new CrlValidationResult(this, failureReason);
    }
}
