package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cms.CMSException;

import java.security.NoSuchAlgorithmException;

/*
 * This class builds the KEK from the shared secret, for DH Key Agreement
 */

public final class X963KeyDerivation {
	
	private static final String SHA1_NAME = "SHA1";
	
	private static final String NULL_DIGEST_MESSAGE = "Digest algorithm cannot be null.";

	private static final String UNSUPPORTED_DIGEST_MESSAGE = "Unsupported digest algorithm for DH Key Agreement.";
	
	private X963KeyDerivation() {
		// Prevent instantiation.
	}
	
	
	/**
	 * Builds the DER-encoded OtherInfo structure.
	 * 
	 * @param algorithmOID key wrap algorithm
	 * @param userKeyingMaterial random value provided by the originator so that different sessions generate different results
	 * @param keyLength size of the derived key in bytes
	 * @param counter 32-bit big-endian block counter
	 * @return encoded OtherInfo
	 */
	private static byte[] buildOtherInfo(ObjectIdentifier2 algorithmOID, byte[] userKeyingMaterial, int keyLength, byte[] counter) {
		
		/*
		 * Create KeySpecificInfo with algorithm field set to the object identifier of
		 * the algorithm, and counter field set to the value of counter.
		 */
		Asn1Value keySpecificInfo = Asn1Util.compose("KeySpecificInfo", new Object[]{algorithmOID.toAsn1(),new Asn1OctetString(counter)});
		Asn1Value publicValue = new Asn1OctetString(userKeyingMaterial);
		
		// key length in bits as a 32-bit big-endian value
		byte[] keyLengthBytes = new byte[4];
		int k = keyLength * 8;
		if (k < 256) {
			keyLengthBytes[3] = (byte) k;
		} else {
			keyLengthBytes[2] = (byte) 1;
		}
		Asn1Value keyLengthAsn1 = new Asn1OctetString(keyLengthBytes);
		
		return Asn1Util.encode(Asn1Util.compose("OtherInfo", new Object[]{keySpecificInfo, publicValue.withTag(Asn1Util.contextTag(0)), keyLengthAsn1.withTag(Asn1Util.contextTag(2))}));
	}
	
	/**
	 * Derives a key encryption key from the shared secret.
	 * 
	 * @param algorithmOID key wrap algorithm
	 * @param userKeyingMaterial random value provided by the originator
	 * @param sharedSecret the agreed shared secret
	 * @param primeSize size of the derived key in bytes
	 * @param digestAlgorithmOID digest algorithm, only SHA1 is supported
	 * @param context security context
	 * @return the derived key
	 */
	public static byte[] derive(ObjectIdentifier2 algorithmOID, byte[] userKeyingMaterial, byte[] sharedSecret, int primeSize, ObjectIdentifier2 digestAlgorithmOID, SecurityContext context) throws CMSException {
		 		
		// determine which digest algorithm to use.
		DigestEngine digester;
		
		// Only SHA1 is accepted. A null digest and any other digest get separate errors.
		if(digestAlgorithmOID != null && (digestAlgorithmOID.equals(ObjectIdentifier.SHA1))) {
			
			try {
				 digester = ServiceFactory.createMessageDigest(SHA1_NAME, context, CipherProvider.allowed);
			} catch (NoSuchAlgorithmException e) {
				throw new CMSException(e.getMessage());
			}
			
		} else if (digestAlgorithmOID == null) {
			throw new CMSException(NULL_DIGEST_MESSAGE);
		} else {
			throw new CMSException(UNSUPPORTED_DIGEST_MESSAGE);
		}
		
		// Two hash blocks at most are produced, so primeSize must not exceed twice the digest
		// size.
		byte[] derivedKey = new byte[primeSize];
		
		int zSize = sharedSecret.length;
		
		// 32-bit big-endian block counter, starting at 1
		byte[] counter = new byte[4];
		counter[3] = (byte) 1;
		
		// Block i is hash(sharedSecret || OtherInfo with counter i), with counter starting at 1.
		byte[] otherInfo = buildOtherInfo(algorithmOID, userKeyingMaterial, primeSize, counter);
		
		digester.engineUpdate(sharedSecret, 0, zSize);
		digester.engineUpdate(otherInfo, 0, otherInfo.length);
		byte[] firstBlock = digester.engineDigest();
		int hashSize = firstBlock.length;
		// With SHA1's 20-byte output, a 24-byte key takes all 20 bytes of block 1 and the first 4
		// of block 2. A 16-byte key takes the first 16 bytes of block 1.
		if (primeSize > hashSize) {
			
			// key is longer than a single hash
			byte[] firstSegment = firstBlock;
			
			counter[3] = (byte) 2;
			
			otherInfo = buildOtherInfo(algorithmOID, userKeyingMaterial, primeSize, counter);
						
			// Makes the second hash start from an empty state.
			digester.engineReset();
			digester.engineUpdate(sharedSecret, 0, zSize);
			digester.engineUpdate(otherInfo, 0, otherInfo.length);
			byte[] lastSegment = digester.engineDigest(); 
			
			System.arraycopy(firstSegment, 0, derivedKey, 0, hashSize);
			// fill the rest of the key from the second block
			System.arraycopy(lastSegment, 0, derivedKey, hashSize, primeSize - hashSize);
			
			
		} else {
			// key fits in a single hash
			System.arraycopy(firstBlock, 0, derivedKey, 0, primeSize);
			
		}
		
		return derivedKey;
	}
	

}
