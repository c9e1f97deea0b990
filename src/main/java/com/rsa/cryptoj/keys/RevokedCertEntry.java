/*
 * Represents one entry of a CRL's revoked list, parsed from its ASN.1 value: the serial number,
 * the revocation date, optional entry extensions and the certificate issuer. The constructor order
 * matters, because resolveIssuer looks up the certificate-issuer extension through this object, so
 * parseExtensions must run first. When that extension is absent, the issuer passed in by the
 * caller is used; RevokedEntryIndex passes the issuer of the preceding entry. The entry's DER
 * bytes are kept and used for getEncoded, equals and hashCode.
 */
package com.rsa.cryptoj.keys;

import support.text.format.util.MessageUtils;

import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.X509CRLEntry;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * A representation of an X509 Revoked Certificate Entry
 */
public class RevokedCertEntry extends X509CRLEntry
{
	/**
	 * Compared in parseExtensions: entry extensions are rejected when it is below 1.
	 */
	private final int			version;
	private final BigInteger	serialNumber;
	private final Date			revocationDate;
	/**
	 * Can be null when there is no issuer extension and the caller passed null, as
	 * RevokedEntryIndex does for the first entry.
	 */
	private X500Principal		certIssuer;
	private CertExtensionInfo	extensions;
	private byte[]				encoded;

	RevokedCertEntry (int vers, Asn1Value revCert, X500Principal prevIssuer) throws CRLException
	{
		this.version = vers;
		this.serialNumber = ((Asn1Integer) revCert.withName ("userCertificate")).getBigInteger ();
		this.revocationDate = ((Asn1GeneralizedTime) revCert.withName ("revocationDate")).getDate ();

		// Must precede resolveIssuer, which reads the extensions parsed here.
		parseExtensions (revCert.withName ("crlEntryExtensions"));

		resolveIssuer (prevIssuer);

		// Re-encoded to DER from the parsed value, for equality, hashing and getEncoded.
		this.encoded = Asn1Util.toDer (revCert);
	}

	/**
	 * Parses the extensions at the CRL entry level
	 */
	private void parseExtensions (Asn1Value extsParent) throws CRLException
	{
		// optional, so may be null.
		if (extsParent == null)
			return;

		// An entry carrying extensions in a list whose version value is below 1 fails the whole
		// parse with CRLException.
		if (this.version < 1)
			throw new CRLException ("CRL Entry Extensions only available in X509 V2 CRLs.");

		this.extensions = new CertExtensionInfo (extsParent, 2);
	}

	/**
	 * Resolves the CRL issuer for this specific CRL Entry
	 */
	private void resolveIssuer (X500Principal prevIssuer)
	{
		// The certificate-issuer extension, when present, overrides the inherited issuer for this
		// entry.
		final Asn1Value issuerExtension = X500NameEncoder.findExtension (this, ObjectIdentifier.CERTIFICATE_ISSUER);
		if (issuerExtension != null)
		{
			// CRL entry certificate issuer extension exists, use it
			this.certIssuer = X500NameEncoder.decodeName (issuerExtension);
		}
		else
		{
			// CRL entry certificate issuer extension does not exist, use last valid issuer.
			this.certIssuer = prevIssuer;
		}

	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals (Object obj)
	{
		if (obj == null)
			return false;

		if (obj instanceof RevokedCertEntry)
		{
			RevokedCertEntry other = (RevokedCertEntry) obj;
			// Two entries are equal exactly when their DER encodings match byte for byte; other
			// types fall back to the inherited equals.
			return Arrays.equals (this.encoded, other.encoded);
		}
		else
		{
			return super.equals (obj);
		}
	}

	/* (non-Javadoc)
	 * @see java.security.cert.X509CRLEntry#getCertificateIssuer()
	 */
	@Override
	public X500Principal getCertificateIssuer ()
	{
		return this.certIssuer;
	}

	/* (non-Javadoc)
	 * @see java.security.cert.X509CRLEntry#getCriticalExtensionOIDs()
	 */
	@Override
	public Set getCriticalExtensionOIDs ()
	{
		// Returns null, not an empty set, when the entry has no extensions; the two other
		// extension getters do the same.
		if (this.extensions == null)
			return null;
		return this.extensions.getCriticalOids ();
	}

	/* (non-Javadoc)
	 * @see java.security.cert.X509CRLEntry#getEncoded()
	 */
	@Override
	public byte[] getEncoded ()
	{
		return ByteUtil.copyBytes (this.encoded);
	}

	/* (non-Javadoc)
	 * @see java.security.cert.X509CRLEntry#getExtensionValue(java.lang.String)
	 */
	@Override
	public byte[] getExtensionValue (String oid)
	{
		if (this.extensions == null)
			return null;
		return this.extensions.getExtensionValue (oid);
	}

	/* (non-Javadoc)
	 * @see java.security.cert.X509CRLEntry#getNonCriticalExtensionOIDs()
	 */
	@Override
	public Set getNonCriticalExtensionOIDs ()
	{
		if (this.extensions == null)
			return null;
		return this.extensions.getNonCriticalOids ();
	}

	/* (non-Javadoc)
	 * @see java.security.cert.X509CRLEntry#getRevocationDate()
	 */
	@Override
	public Date getRevocationDate ()
	{
		// Returns a clone, so a caller changing the Date does not change this entry.
		return (Date) this.revocationDate.clone ();
	}

	/* (non-Javadoc)
	 * @see java.security.cert.X509CRLEntry#getSerialNumber()
	 */
	@Override
	public BigInteger getSerialNumber ()
	{
		return this.serialNumber;
	}

	/* (non-Javadoc)
	 * @see java.security.cert.X509CRLEntry#hasExtensions()
	 */
	@Override
	public boolean hasExtensions ()
	{
		return this.extensions != null;
	}


	/* (non-Javadoc)
	 * @see java.security.cert.X509CRLEntry#hasUnsupportedCriticalExtension()
	 */
	@Override
	public boolean hasUnsupportedCriticalExtension ()
	{
		return this.extensions != null && this.extensions.isCriticalFlag ();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode ()
	{
		// Each byte after the first is weighted by its index, and bytes above 127 count as
		// negative; for bytes 0x30, 0x05, 0x02 the hash is 48 + 5*1 + 2*2 = 57. Equal encodings
		// give equal hashes, which is consistent with equals.
		int hash = this.encoded [0];

		for (int i = 1; i < this.encoded.length; i++)
		{
			hash += this.encoded [i] * i;
		}
		return hash;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString ()
	{
		StringBuffer buffer = MessageUtils.newBuffer ("     Serial Number: ");
		buffer.append (this.serialNumber.toString ());
		buffer.append (ByteUtil.LINE_SEPARATOR);
		buffer.append ("     Revocation Date: ");
		buffer.append (this.revocationDate.toString ());
		buffer.append (ByteUtil.LINE_SEPARATOR);
		// The extensions line appears only when the entry has extensions.
		if (this.extensions != null)
		{
			buffer.append ("     Extensions: ");
			buffer.append (this.extensions.toString ());
			buffer.append (ByteUtil.LINE_SEPARATOR);
		}
		return buffer.toString ();
	}

}
