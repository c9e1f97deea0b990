package com.rsa.cryptoj.keys;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.List;

/**
 * Key identifiers derived from a public key.
 */
final class PublicKeyIds {
    private PublicKeyIds() {
    }

    /**
     * The SHA-1 hash of the subjectPublicKey BIT STRING value (RFC 5280 4.2.1.2, method 1).
     */
    static byte[] computeKeyId(PublicKey key, SecurityContext context, List providers) throws NoSuchAlgorithmException {
        // Needs the DER SubjectPublicKeyInfo that getEncoded() returns for an X.509 public key.
        ByteBuffer keyBytes = ByteBuffer.wrap(key.getEncoded());
        // Skip the SubjectPublicKeyInfo header and its AlgorithmIdentifier.
        Asn1Util.readHeader(keyBytes);
        Asn1Util.skipElement(keyBytes);
        byte[] bits = ((Asn1BitString) Asn1Util.read(DerBitString.FALSE, keyBytes)).getBytes();
        // The digest is looked up through the context and provider list. SHA-1 gives a 20-byte
        // identifier.
        DigestEngine md = ServiceFactory.createMessageDigest("SHA1", context, providers);
        md.engineUpdate(bits, 0, bits.length);
        return md.engineDigest();
    }
}
