/*
 * Builds, signs and DER-encodes an X.509 CRL from an issuer and a creation spec, and returns it
 * parsed back as a CrlImpl. build clones the spec, encodes its extensions and hands both to the
 * profile validator before anything is encoded. encodeCrl then runs buildTbs, which assembles and
 * DER-encodes the TBSCertList, and sign, which signs those exact bytes. It finally wraps the
 * signature and the algorithm identifier into the outer CertificateList. All intermediate results
 * live in instance fields, so each build call overwrites the previous call's state.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.IssuerInformation;
import com.rsa.jsafe.crl.CRLCreationException;
import com.rsa.jsafe.crl.CRLCreationParameterSpec;
import com.rsa.jsafe.crl.RevokedCertificate;
import com.rsa.jsafe.crl.X509CRLExtensionSpec;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.util.Date;
import java.util.List;

/**
 * Certificate Revocation List Builder.
 */
public final class CrlBuilder
{

	private final SecurityContext context;
	private final SecureRandom random;
	private final CrlProfileValidator validator;

	/**
	 * Per-build state; spec and issuerInfo are set by build before encodeCrl reads them.
	 */
	private CRLCreationParameterSpec spec;
	private IssuerInformation issuerInfo;
	private byte[] encodedCrl;

	/**
	 * Written by buildTbs and read afterwards by sign and encodeCrl, so buildTbs must run first.
	 */
	private Asn1Value tbsCertList;
	private byte[] tbsBytes;
	private Asn1Value extensionsAsn;
	private Asn1Value signatureAlg;
	private byte[] signatureBytes;

	public CrlBuilder (final SecurityContext ctx, final CrlProfileValidator theValidator, final SecureRandom theRandom)
	{
		this.context = ctx;
		this.random = theRandom;
		this.validator = theValidator;
	}

	/**
	 * Signs tbsBytes with the issuer's private key and the algorithm it names; any
	 * GeneralSecurityException becomes a CRLCreationException.
	 */
	private void sign () throws CRLCreationException
	{
		try
		{
			Signature sig = ServiceFactory.createSignature (
					issuerInfo.getSignatureAlgorithm (), this.context, CipherProvider.allowed);
			sig.initSign (issuerInfo.getIssuerPrivateKey (), this.random);
			sig.update (tbsBytes);
			signatureBytes = sig.sign ();
		}
		catch (GeneralSecurityException e)
		{
			throw new CRLCreationException ("Could not sign CRL with given private key.", e);
		}
	}

	private void encodeCrl () throws CRLCreationException
	{
		// The order is required: sign reads tbsBytes, and the final sequence reads signatureAlg,
		// both of which buildTbs sets.
		buildTbs ();
		sign ();
		// The raw signature bytes become the BIT STRING that is the third element of
		// CertificateList.
		Asn1Value bitString = Asn1Util.encodeValue ((AsnType) DerBitString.FALSE, (Object) signatureBytes);
		encodedCrl = Asn1Util.toDer (Asn1Util.buildSequence ("CertificateList",
				new Object [] { tbsCertList, signatureAlg, bitString }));
	}

	private void buildTbs () throws CRLCreationException
	{
		Integer version = this.spec.getVersion ().getIntValue ();
		Date thisUpdateDate = this.spec.getThisDate ();
		// A spec without a thisUpdate date falls back to the current time at build.
		if (thisUpdateDate == null)
			thisUpdateDate = new Date ();
		Asn1Value thisUpdate = X500NameEncoder.encodeTime (thisUpdateDate);
		Date spec_nextUpdate = this.spec.getNextUpdate ();
		// nextUpdate stays null when the spec has none.
		Asn1Value nextUpdate = spec_nextUpdate == null ? null : X500NameEncoder.encodeTime (this.spec.getNextUpdate ());

		final ObjectIdentifier2 sigOid = AlgorithmMapper.signatureOid (this.issuerInfo.getSignatureAlgorithm ());
		// An algorithm with no mapped OID aborts here, before any signing is attempted.
		if (sigOid == null)
			throw new CRLCreationException ("Unsupported signing algorithm.");

		Asn1Value extensions = this.extensionsAsn;
		if (extensions != null)
		{
			// extensions are wrapped in an explicit [0] tag
			extensions = extensions.withTag (Asn1Util.explicitTag (0));
		}

		List entries = this.spec.getRevokedCertificates ();
		Object[] seqEntry = null;
		// A null revoked list leaves seqEntry null; an empty list gives a zero-length array.
		if (entries != null)
		{
			seqEntry = new Object [entries.size ()];

			for (int i=0; i<entries.size (); i++)
			{
				// Each entry is inserted from its own already-encoded bytes, not re-encoded field
				// by field.
				seqEntry [i] = Asn1Util.buildRaw ("TBSCertListEntry",
						((RevokedCertificate)entries.get (i)).getEncoded (),0);
			}
		}
		// The same AlgorithmIdentifier is placed both inside the TBSCertList and in the outer
		// CertificateList.
		this.signatureAlg = new AlgorithmIdentifier(sigOid).toAsn1();

		this.tbsCertList = Asn1Util.buildSequence ("TBSCertList",
				new Object [] {
				version,
				this.signatureAlg,
				Asn1Util.buildRaw ("Name", this.issuerInfo.getIssuerName ().getEncoded (), 0),
				thisUpdate,
				nextUpdate,
				seqEntry,
				extensions,
		});
		// These DER bytes are exactly what sign feeds to the Signature object.
		this.tbsBytes = Asn1Util.toDer (this.tbsCertList);
	}

	/**
	 * @return the name of the profile used to verify these CRLs
	 */
	public String getProfileName ()
	{
		return this.validator.getProfileName ();
	}

	/**
	 * Generate an CRL
	 *
	 * @param issuer The issuer information needed
	 * @param specParam The specifications of a CRL
	 * @return a crl
	 */
	public X509CRL build (IssuerInformation issuer, CRLCreationParameterSpec specParam)
	throws CRLCreationException
	{
		if (issuer == null)
			throw new IllegalArgumentException ("Issuer information is null");

		if (specParam == null)
			throw new IllegalArgumentException ("CRL creation parameter spec object is null");

		// Works on a clone, so the rest of the build reads its own copy of the spec rather than
		// the caller's object.
		this.spec = (CRLCreationParameterSpec) specParam.clone ();

		// encode the extensions first, so that they can be verified by the validator.
		final X509CRLExtensionSpec extensionsSpec = this.spec.getExtensions ();
		// Reset so that a previous build's extensions never carry over when this spec has none.
		this.extensionsAsn = null;
		if (extensionsSpec != null)
		{
			this.extensionsAsn = CertExtensionCodec.encodeCRLExtensions (extensionsSpec);
		}

		// validate everything
		this.validator.validate (issuer, this.spec, this.extensionsAsn);

		// remember the issuer
		this.issuerInfo = issuer;

		// now encode
		encodeCrl ();

		ByteBuffer byteBuffer = ByteBuffer.wrap (this.encodedCrl);
		try
		{
			// The encoded bytes are parsed back into a CrlImpl; a parse failure surfaces as a
			// CRLCreationException.
			return new CrlImpl (this.context, CipherProvider.allowed, byteBuffer, this.encodedCrl);
		}
		catch (CRLException e)
		{
			throw new CRLCreationException (e);
		}
	}

}
