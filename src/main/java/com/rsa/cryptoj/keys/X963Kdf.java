package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cms.CMSException;

import java.security.NoSuchAlgorithmException;

/**
 * Key derivation function as in ANSI-X9.63-KDF.
 */
public final class X963Kdf {

    private static final String SHA1_NAME = "SHA1";
    private static final String SHA224_NAME = "SHA224";
    private static final String SHA256_NAME = "SHA256";
    private static final String SHA384_NAME = "SHA384";
    private static final String SHA512_NAME = "SHA512";

    private static final String NULL_DIGEST_MESSAGE = "Digest algorithm cannot be null.";
    private static final String UNSUPPORTED_DIGEST_MESSAGE = "Unsupported digest algorithm for ANSI-X9.63-KDF.";

    private X963Kdf() {
    }

    /**
     * Derives a keyLength bytes long symmetric key from Z and OtherInfo, using at most two digest blocks.
     * 
     * @param z the Z value (shared secret)
     * @param otherInfo the OtherInfo value (extra data)
     * @param keyLength the length of the desired key as a number of bytes
     * @param digestOid the digest algorithm to use with the KDF
     * @param ctx a management context used to create resources used by this function
     * @return a keyLength bytes long symmetric key
     * @throws CMSException raised if the digest algorithm is null, unsupported or cannot be created
     */
    public static byte[] deriveKey(byte[] z, byte[] otherInfo, int keyLength, ObjectIdentifier2 digestOid, SecurityContext ctx) throws CMSException {
        // Only SHA-1 and SHA-2 digests are accepted; any other OID is rejected before a digest
        // engine is created.
        byte[] result;
        byte[] hash;
        if (digestOid == null) {
            throw new CMSException(NULL_DIGEST_MESSAGE);
        }

        String digestAlgorithm;
        if (digestOid.equals(ObjectIdentifier.SHA1)) {
            digestAlgorithm = SHA1_NAME;
        } else if (digestOid.equals(ObjectIdentifier.SHA224)) {
            digestAlgorithm = SHA224_NAME;
        } else if (digestOid.equals(ObjectIdentifier.SHA256)) {
            digestAlgorithm = SHA256_NAME;
        } else if (digestOid.equals(ObjectIdentifier.SHA384)) {
            digestAlgorithm = SHA384_NAME;
        } else if (digestOid.equals(ObjectIdentifier.SHA512)) {
            digestAlgorithm = SHA512_NAME;
        } else {
            throw new CMSException(UNSUPPORTED_DIGEST_MESSAGE);
        }

        DigestEngine digestEngine;
        try {
            digestEngine = ServiceFactory.createMessageDigest(digestAlgorithm, ctx, CipherProvider.allowed);
        } catch (NoSuchAlgorithmException e) {
            throw new CMSException(e.getMessage());
        }

        digestEngine.engineReset();
        // The counter is a four byte big-endian value starting at 1, hashed as Z, counter,
        // OtherInfo.
        result = new byte[keyLength];
        byte[] counter = new byte[4];
        counter[3] = 1;
        int zlen = z.length;
        int otherInfolen = otherInfo.length;
        digestEngine.engineUpdate(z, 0, zlen);
        digestEngine.engineUpdate(counter, 0, 4);
        digestEngine.engineUpdate(otherInfo, 0, otherInfolen);
        hash = digestEngine.engineDigest();
        int hashlen = hash.length;

        // A second block uses counter 2, so the key can be at most two digest lengths; with
        // SHA-256 that is 64 bytes.
        if (keyLength > hashlen) {
            counter[3] = 2;
            digestEngine.engineReset();
            digestEngine.engineUpdate(z, 0, zlen);
            digestEngine.engineUpdate(counter, 0, 4);
            digestEngine.engineUpdate(otherInfo, 0, otherInfolen);
            byte[] hash2 = digestEngine.engineDigest();

            System.arraycopy(hash, 0, result, 0, hashlen);
            System.arraycopy(hash2, 0, result, hashlen, keyLength - hashlen);
        } else {
            // A key no longer than one digest is the leading keyLength bytes of the first block;
            // 16 bytes with SHA-256 takes bytes 0 to 15.
            System.arraycopy(hash, 0, result, 0, keyLength);
        }

        return result;

    }

}
