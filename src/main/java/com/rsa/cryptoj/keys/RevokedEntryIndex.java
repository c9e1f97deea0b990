package com.rsa.cryptoj.keys;

import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.X509CRLEntry;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * A class used to store the {@link X509CRLEntry}s in a CRL object, separated by the issuer.
 */
public class RevokedEntryIndex
{

	/**
	 * Issuer principal mapped to a map of serial number to entry.
	 */
	private final Map	byIssuer		= new HashMap ();
	private final X500Principal	defaultIssuer;

	/**
	 * Constructor, takes a {@link X500Principal} which is used as the issuer when none is supplied.
	 *
	 * @param version the X509 CRL version
	 * @param parent the issuer of the list.
	 * @param revokedEntries the Revoked List as defined in TBSCertList
	 * @throws CRLException on invalid revoked extension v1 cert
	 */
	RevokedEntryIndex (int version, X500Principal parent, Asn1Value revokedEntries) throws CRLException
	{
		this.defaultIssuer = parent;
		X500Principal certIssuer = null;
		// An empty revoked list leaves the index empty.
		for (int i = 0; i < revokedEntries.size (); i++)
		{
			// Each entry receives the issuer resolved for the previous one. An issuer named by a
			// certificate issuer extension therefore carries forward until another extension
			// replaces it. The first entry starts from null.
			RevokedCertEntry entry = new RevokedCertEntry (version, revokedEntries.elementAt (i), certIssuer);

			certIssuer = entry.getCertificateIssuer ();
			if (certIssuer == null)
				certIssuer = parent;
			Map issuerEntries = (Map) this.byIssuer.get (certIssuer);
			if (issuerEntries == null)
			{
				issuerEntries = new HashMap ();
				this.byIssuer.put (certIssuer, issuerEntries);
			}
			// A repeated serial under the same issuer replaces the earlier entry.
			issuerEntries.put (entry.getSerialNumber (), entry);
		}
	}


	/**
	 * Finds the {@link X509CRLEntry} for the given serial number, with the issuer of the CRL as the cert issuer.
	 * @param serial The serial number
	 * @return a {@link RevokedCertEntry} or null if there's none for the given serial number
	 */
	X509CRLEntry findEntry (BigInteger serial)
	{
		// Looks only under the CRL issuer, so entries filed under another issuer are not found.
		return findEntry (this.defaultIssuer, serial);
	}

	/**
	 * Finds the {@link X509CRLEntry} for the given serial number and Issuer.
	 * @param issuer the cert issuer name
	 * @param serial the certificate serial number
	 * @return a {@link RevokedCertEntry} or null if there's none for the given serial number and issuer
	 */
	X509CRLEntry findEntry (X500Principal issuer, BigInteger serial)
	{
		Map issuerEntries = (Map) this.byIssuer.get (issuer);
		if (issuerEntries == null)
			return null;
		return (X509CRLEntry) issuerEntries.get (serial);
	}

	/**
	 * @return all the entries in this index
	 */
	Set allEntries ()
	{
		// Combines entries from all issuers. Equal encodings collapse to one element.
		Set result = new HashSet ();
		for (Iterator issuers = this.byIssuer.keySet ().iterator (); issuers.hasNext ();)
		{
			Object oneIssuer = issuers.next ();
			Collection oneIssuerEntries = ((Map)this.byIssuer.get (oneIssuer)).values ();
			result.addAll (oneIssuerEntries);
		}
		return result;
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString ()
	{
		StringBuffer buffer = new StringBuffer ();
		// Order follows the HashMap iteration, so it is not fixed.
		for (Iterator issuers = this.byIssuer.keySet ().iterator (); issuers.hasNext ();)
		{
			Object oneIssuer = issuers.next ();
			Collection oneIssuerEntries = ((Map)this.byIssuer.get (oneIssuer)).values ();

			for (Iterator entries = oneIssuerEntries.iterator (); entries.hasNext ();)
			{
				RevokedCertEntry revokedCertEntry = (RevokedCertEntry) entries.next ();
				buffer.append ("[ ");
				buffer.append (ByteUtil.LINE_SEPARATOR);
				buffer.append (revokedCertEntry.toString ());

				buffer.append ("]");
			}
		}
		return buffer.toString ();
	}

}
