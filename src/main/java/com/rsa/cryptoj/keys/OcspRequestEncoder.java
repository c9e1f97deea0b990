package com.rsa.cryptoj.keys;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

import support.text.format.util.MessageUtils;

/**
 * Helper class to generate the ocsp request extensions objects.
 */
public class OcspRequestEncoder {

    /**
     * Create the nonce for the request
     * @param nonce the nonce value provided
     * @return an ocsp nonce as an Asn1Value, suitable for inclusion in a request.
     */
    public static Asn1Value createNonceExtension(byte[] nonce) {
        // The null criticality omits the field, so it takes the DER default of non-critical.
        return Asn1Util.create("Extension",
                new Object[] {ObjectIdentifier.OCSP_NONCE.toAsn1(),
                        null, nonce});
    }

    /**
     * Create the extension indicating the acceptable responses. 
	 * @return an ocsp responses extension
     */
    public static Asn1Value createAcceptableResponsesExtension() {

		// Let the client specify which types of OCSP responses it is expecting.
		Object value = Asn1Util.wrap(Asn1Util.create("AcceptableResponses",
				new Object[] {ObjectIdentifier.OCSP_BASIC.toAsn1()}));

		return Asn1Util.create("Extension",
				new Object[] {
						ObjectIdentifier.OCSP_RESPONSE.toAsn1(),
						null,
						value
		});
	}

    /**
     * Create a CertId.
     * @param algorithm message digest algorithm 
	 * @param ctx security context
	 * @param providers provider list
	 * @param cert certificate for which we are making cert id
	 * @param key public key
	 * @return CertId of the specified certificate
	 * @throws InvalidAlgorithmParameterException on algorithm issues
     */
    public static Asn1Value createCertId(
			String algorithm,
			SecurityContext ctx,
			List providers,
			X509Certificate cert, PublicKey key)
			throws InvalidAlgorithmParameterException {
        if (algorithm == null) {
            throw new InvalidAlgorithmParameterException("Unsupported message digest algorithm.");
        }

		// Get the bit string.
		ByteBuffer keyBytes = ByteBuffer.wrap(key.getEncoded());
		// Skip the SubjectPublicKeyInfo SEQUENCE header and the AlgorithmIdentifier to reach the
		// subjectPublicKey BIT STRING.
		Asn1Util.readHeader(keyBytes);
		Asn1Util.skipElement(keyBytes);
		Asn1BitString keyBits = (Asn1BitString)
			Asn1Util.read(DerBitString.FALSE, keyBytes);
		// The key hash covers only the BIT STRING value bytes, without tag, length or unused-bits
		// octet, as OCSP CertID requires.
		byte[] ka = keyBits.getBytes();
		// Consumes trailing bytes so the buffer is fully read.
		keyBytes.get(new byte[keyBytes.remaining()]);

		byte[] issuerHash;
		byte[] issuerKeyHash;
	    try {
			DigestEngine md = ServiceFactory.createMessageDigest(algorithm, ctx,
					providers);
			// The issuer name hash uses the DER encoding of the certificate's issuer name.
			byte[] b = cert.getIssuerX500Principal().getEncoded();
	        md.engineUpdate(b, 0, b.length);
	        issuerHash = md.engineDigest();
	        md.engineReset();

			md.engineUpdate(ka, 0, ka.length);
	        issuerKeyHash = md.engineDigest();
	        md.engineReset();
	    } catch (NoSuchAlgorithmException e) {
	        throw new InvalidAlgorithmParameterException(
					MessageUtils.concat("Unsupported message digest algorithm: ",
						algorithm));
	    }

		// The OID is resolved after hashing, so an unknown mapping still fails after the digest
		// succeeded.
		ObjectIdentifier2 oid = AlgorithmMapper.digestOid(algorithm);
		if (oid == null) {
			throw new InvalidAlgorithmParameterException(
					MessageUtils.concat("Unsupported message digest algorithm: ",
						algorithm));
		}

		// Create a CertID.
		return Asn1Util.create("CertID",
				new Object[] {
						new Object[] {oid.toAsn1(),
								new Asn1Null()},
						issuerHash, issuerKeyHash,
						cert.getSerialNumber()
				});
	}

    /**
     * Create the cert ID.
	 * @param algorithm digest algorithm
	 * @param ctx security context
	 * @param provs provider list
	 * @param cert cert for which we are making cert id
	 * @param key public key
	 * @return encoded cert ID
	 * @throws InvalidAlgorithmParameterException on algorithm issues
     */
    public static byte[] encodeCertId(
			SecurityContext ctx,
			List provs,
			String algorithm,
			X509Certificate cert,
			PublicKey key)
			throws InvalidAlgorithmParameterException {
		Asn1Value value = createCertId(algorithm,
				ctx, provs, cert, key);
		return Asn1Util.encode(value);
	}

	/**
	 * Compute key hash for the public key.
	 * @param key public key to hash
	 * @param ctx security context
	 * @param provs provider list
	 * @return the hash value.
	 */
	public static byte[] computeKeyHash(PublicKey key, SecurityContext ctx,
									 List provs) {
		// Unlike createCertId, this hashes everything after the outer header, including the
		// AlgorithmIdentifier, not just the key bits.
		ByteBuffer b = ByteBuffer.wrap(key.getEncoded());

		// Skip the outer header and take the contents.
		Asn1Util.readHeader(b);
		byte[] ka = new byte[b.remaining()];
		b.get(ka);

		try {
			DigestEngine md = ServiceFactory.createMessageDigest("SHA1", ctx,
				CipherProvider.allowed);

			md.engineUpdate(ka, 0, ka.length);
	        byte[] issuerKeyHash = md.engineDigest();
			md.engineReset();

			// The hash is tagged [2], matching the byKey choice of ResponderID.
			return Asn1Util.encode(Asn1Util.create("KeyHash", (Object) issuerKeyHash).
				withTag(Asn1Util.contextTag(2)));
		} catch (NoSuchAlgorithmException e) {
			throw new SecurityException("Could not perform message digest.");
		}
	}

	/**
	 * Compute the SHA-1 hash of the public key bytes, optionally encoded
	 * as a KeyHash.
	 * @param thePublicKey key to hash
	 * @param shouldWrap whether to encode the hash as a KeyHash
	 * @param cx security context
	 * @param providerList provider list
	 * @return hash of key data
	 */
	public static byte[] computeWrappedKeyHash(
			PublicKey thePublicKey,
			boolean shouldWrap,
			SecurityContext cx,
			List providerList) {
        try {
            // The key bytes come from PublicKeyInfo, so this hash can differ from computeKeyHash
            // for the same key.
            byte [] y = new PublicKeyInfo(thePublicKey, cx, providerList).getKeyBytes();
            DigestEngine m = ServiceFactory.createMessageDigest("SHA1", cx,
					providerList);
            m.engineUpdate(y, 0, y.length);
            byte[] digest = m.engineDigest();
            m.engineReset();
			// Unwrapped output is the raw 20-byte SHA-1 digest.
			if (shouldWrap) {
	            return Asn1Util.encode(Asn1Util.create("KeyHash", (Object) digest).withTag(Asn1Util.contextTag(2)));
            } else {
	            return digest;
            }
        } catch (NoSuchAlgorithmException e) {
            throw new SecurityException("Could not perform message digest.");
        } catch (InvalidKeySpecException e) {
            throw new SecurityException("Could not perform message digest.");
        }
    }

}
