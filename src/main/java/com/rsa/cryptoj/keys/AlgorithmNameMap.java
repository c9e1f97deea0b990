package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.Der;

import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

/**
 * Names the algorithms of decoded AlgorithmIdentifiers for the ciphers that process them.
 */
final class AlgorithmNameMap {

    private AlgorithmNameMap() {
    }

    /**
     * The key transport transformation of an identifier: "RSA" for rsaEncryption, and for
     * RSAES-OAEP the transformation with the digest its parameters name (SHA1 when absent); null
     * for any other algorithm.
     */
    static String lookup(ObjectIdentifier2 oid, byte[] params) {
        if (ObjectIdentifier.RSA.equals(oid)) {
            return "RSA";
        }
        if (!ObjectIdentifier.RSAES_OAEP.equals(oid)) {
            return null;
        }
        String digest = "SHA1";
        if (params != null) {
            List fields = Der.children(params);
            // hashAlgorithm is the optional [0] field.
            if (!fields.isEmpty() && (((byte[]) fields.get(0))[0] & 0xff) == 0xa0) {
                // Der.content strips the [0] wrapper, leaving the explicitly tagged
                // AlgorithmIdentifier.
                byte[] hashAlgorithm = Der.content((byte[]) fields.get(0));
                // An unknown digest OID gives a null name here, and so null overall.
                digest = new AlgorithmIdentifier(Asn1Util.decode("AlgorithmIdentifier", hashAlgorithm, 0)).getName();
            }
        }
        // Example: a SHA256 hash gives "RSA/ECB/OAEPWithSHA256AndMGF1Padding".
        return digest == null ? null : "RSA/ECB/OAEPWith" + digest + "AndMGF1Padding";
    }

    /** The asymmetric key algorithm name of an identifier, as lookup gives it. */
    static String keyName(ObjectIdentifier2 oid, byte[] params) {
        return lookup(oid, params);
    }

    /** The parameters of a content encryption identifier, or null for an algorithm not known. */
    static AlgorithmParameterSpec parameterSpec(ObjectIdentifier2 oid, byte[] params) {
        AlgorithmInfo info = AlgorithmTable.findByOid(oid);
        return info == null ? null : info.decodeParameterSpec(null, params);
    }
}
