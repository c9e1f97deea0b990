/*
 * Rebuilds a private key from stored key bytes by wrapping them in a PKCS#8 PrivateKeyInfo and
 * passing that to a key factory for the algorithm. The algorithm identifier takes its OID from the
 * algorithm name. Its parameters come from the stored attributes or, when none were stored, from
 * the certificate's public key. Subclasses adjust the parameters through resolvePublicKeyInfo and
 * the key bytes through encodeKeyData; this class itself serves DH keys.
 */
package com.rsa.cryptoj.keys;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.List;

class OtherKeyDecoder extends PrivateKeyDecoder {
    OtherKeyDecoder() { }

    @Override
    AsnType getAttributeSpec() {
        // DH keys are read with the OtherPrivateKeyAttributes layout.
        return TypeRegistry.INSTANCE.lookup("OtherPrivateKeyAttributes");
    }

    /**
     * certificate must be non-null whenever keyParamsAndOps is null.
     */
    Asn1Value resolvePublicKeyInfo(Asn1Value keyParamsAndOps, Certificate certificate) {
        if(keyParamsAndOps == null) {
            // Fall back to the algorithm parameters of the certificate's public key
            PublicKey publicKey = certificate.getPublicKey();
            Asn1Value publicKeyInfo = Asn1Util.parse("SubjectPublicKeyInfo", publicKey.getEncoded());
            // Element 0 of SubjectPublicKeyInfo is the AlgorithmIdentifier, and its element 1
            // holds the parameters.
            keyParamsAndOps = publicKeyInfo.elementAt(0).elementAt(1);
        }

        return keyParamsAndOps;
    }

    @Override
    PrivateKey decodeKeyBytes(
            byte[] keyData,
            String algorithm,
            Asn1Value keyParamsAndOps,
            Certificate certificate,
            SecurityContext protector,
            List certificates) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        if(keyData == null)
            return null;

        try {
            Asn1Value keyAlgo = Asn1Util.build("PrivateKeyAlgorithmIdentifier", new Object[]{
                    AlgorithmMapper.keyOid(algorithm).toAsn1(),
                    resolvePublicKeyInfo(keyParamsAndOps, certificate)});
            keyData = encodeKeyData(keyData);
            // A version 0 PrivateKeyInfo with no attributes.
            Asn1Value keyInfo = Asn1Util.build("PrivateKeyInfo", new Object[]{
                    Integer.valueOf(0),
                    keyAlgo,
                    keyData,
                    null});
            byte[] keyInfoBytes = Asn1Util.encode(keyInfo);

            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyInfoBytes);
            return ServiceFactory.createKeyFactory(algorithm, protector, certificates, null).engineGeneratePrivate(keySpec);
        } catch(Asn1Exception exc) {
            // Any ASN.1 failure while building or encoding becomes InvalidKeyException, and the
            // cause is not kept.
            throw new InvalidKeyException("Invalid key data.");
        }
    }

    /**
     * Hook that returns the bytes unchanged; EcKeyDecoder overrides it to wrap the value in
     * ECPrivateKey.
     */
    byte[] encodeKeyData(byte[] keyData) {
        return keyData;
    }
}
