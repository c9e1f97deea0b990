/*
 * Chooses a decoder by algorithm name and turns stored private key attributes back into a
 * PrivateKey. decodePrivateKey parses the attributes with the subclass's type and decrypts the
 * first element when it is an envelope tagged [2]. It then takes the key parameters from the
 * second element and hands both to the subclass's decodeKeyBytes. Decrypted key bytes are cleared
 * once decoding returns or fails.
 */
package com.rsa.cryptoj.keys;

import support.text.format.util.MessageUtils;

import com.rsa.jsafe.provider.SensitiveData;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

public abstract class PrivateKeyDecoder extends EnvelopeDecoder {
    /**
     * Decoder instances are shared by all callers; the shown decoders have no instance fields.
     */
    private static final PrivateKeyDecoder rsaDecoder = new RsaKeyDecoder();
    private static final PrivateKeyDecoder ecDecoder = new EcKeyDecoder();
    private static final PrivateKeyDecoder otherDecoder = new OtherKeyDecoder();
    private static final PrivateKeyDecoder dsaDecoder = new DsaKeyDecoder();

    /**
     * Names are matched ignoring case, and "dh" and "diffiehellman" both use the general decoder.
     * Any other name, null included, throws NoSuchAlgorithmException.
     */
    static PrivateKeyDecoder forAlgorithm(String algorithm) throws NoSuchAlgorithmException {
        if ("dsa".equalsIgnoreCase(algorithm)) {
            return dsaDecoder;
        } else if ("dh".equalsIgnoreCase(algorithm) ||
                "diffiehellman".equalsIgnoreCase(algorithm)) {
            return otherDecoder;
        } else if ("rsa".equalsIgnoreCase(algorithm)) {
            return rsaDecoder;
        } else if ("ec".equalsIgnoreCase(algorithm)) {
            return ecDecoder;
        }

        String message = MessageUtils.concat("The given key algorithm not supported, ", algorithm);
        throw new NoSuchAlgorithmException(message);
    }

    abstract AsnType getAttributeSpec();

    PrivateKey decodePrivateKey(
            String algorithm,
            Asn1Value keyAttributes,
            char[] password,
            Certificate certificate,
            SecurityContext protector,
            List certificates) throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        AsnType attribType = getAttributeSpec();
        Asn1Value attribute = keyAttributes;

        if(keyAttributes instanceof AnyValue)
            attribute = Asn1Util.parse(attribType, ((AnyValue)keyAttributes).getEncoded());
        else if(!(keyAttributes instanceof SequenceValue))
            throw new IOException("Type attribute is not of correct type");

        Asn1Value envelope = attribute.elementAt(0);
        byte[] keyBytes = null;

        try {
            // Any other tag leaves keyBytes null, and the shown decoders then return null.
            if(envelope.getTagValue().getImplicitTag() == Asn1Util.tagOf(2))
                keyBytes = decryptEnvelope(password, protector, envelope);
            Asn1Value keyParamsAndOps = attribute.elementAt(1);

            // A ParamsAndOps sequence carries the parameters as its first element. Any value that
            // is not a sequence, such as the key size RsaKeyEncoder stores, gives null.
            if(keyParamsAndOps instanceof SequenceValue)
                keyParamsAndOps = keyParamsAndOps.elementAt(0);
            else
                keyParamsAndOps = null;

            return decodeKeyBytes(keyBytes, algorithm, keyParamsAndOps, certificate, protector, certificates);
        } finally {
            // Runs after decodeKeyBytes, so key material is wiped whether it succeeds or throws.
            SensitiveData.clear(keyBytes);
        }
    }

    abstract PrivateKey decodeKeyBytes(
            byte[] keyBytes,
            String algorithm,
            Asn1Value keyParamsAndOps,
            Certificate certificate,
            SecurityContext protector,
            List certificates) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException;
}
