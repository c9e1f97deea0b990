package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class SecretKeyBer implements Serializable, Cloneable {

    private static final Charset UTF16_BE = Charset.forName("UTF-16BE");
    private static final String DECODE_ERROR = "Could not decode secret key from BER.";
    private static final String ENCODE_ERROR = "Could not BER encode the secret key.";

    /**
     * Decodes BER-encoded secret key info, which is an ASN.1 representation of the algorithm name representing the key and the secret key
     * value, into a secret key object.
     *
     * @param tokenProvider The crypto module used to create the key.
     * @param ber The BER-encoded secret key info.
     * @param offset The offset of the encoding within ber.
     * @return The JSAFE_SecretKey decoded from the encoding.
     * @throws JSAFE_InvalidKeyException if the encoding cannot be decoded or the algorithm it names is not implemented
     */
    public static JSAFE_SecretKey decodeSecretKey(final CryptoModule tokenProvider, final byte[] ber, final int offset) throws JSAFE_InvalidKeyException {
        // The decoder fills a one-element array with the algorithm name so that it can return the
        // key bytes and the name together.
        final String[] keyNames = new String[1];
        final byte[] keyData = decodeSecretKeyData(keyNames, ber, offset);
        try {
            final JSAFE_SecretKey key = SecretKeyCreator.createSecretKey(keyNames[0], tokenProvider);
            key.setSecretKeyData(keyData, 0, keyData.length);
            return key;
        } catch (JSAFE_UnimplementedException e) {
            throw new JSAFE_InvalidKeyException(e);
        } catch (JSAFE_InvalidParameterException e) {
            throw new JSAFE_InvalidKeyException(e);
        } finally {
            // Runs on success and on failure alike, so the decoded key bytes are wiped after
            // setSecretKeyData has read them, or when key creation fails.
            ByteUtil.zeroize(keyData);
        }
    }

    /**
     * Creates an ASN.1 encoding of the secret key data and its algorithm name.
     *
     * @param algorithmName The name of the algorithm for which the secret key may be used.
     * @param key The raw secret key bytes to encode.
     * @return An ASN.1 encoded representation of the secret key.
     * @throws JSAFE_InvalidKeyException if the secret key cannot be BER encoded
     */
    public static byte[] encodeSecretKey(final String algorithmName, final byte[] key) throws JSAFE_InvalidKeyException {
        try {
            // The algorithm name is stored as UTF-16BE octets, and decodeSecretKeyData reads them
            // back with the same charset; changing either side breaks round-tripping.
            final byte[] encodedName = UTF16_BE.encode(algorithmName).array();
            final Asn1OctetString keyOctetStringValue = new Asn1OctetString(key);
            return Asn1Util.encode(Asn1Util.build("SecretKeyInfo",
                    new Object[]{ new Object[]{ encodedName, null }, keyOctetStringValue }));
        } catch (Asn1Exception e) {
            // The Asn1Exception cause is dropped, so only the fixed message reaches the caller.
            throw new JSAFE_InvalidKeyException(ENCODE_ERROR);
        }
    }

    /**
     * Decodes BER encoded secret key data, which is an ASN.1 representation of the secret key's algorithm name and the secret key value.
     *
     * @param algorithmName An array of one element, which will be filled with the algorithm name upon successful decoding
     * @param ber The BER-encoded key info data
     * @param offset The offset of the encoding within ber
     * @return keyData The value of the key, with no encoding applied
     * @throws JSAFE_InvalidKeyException if algorithmName is not an array of one element or the input BER cannot be decoded.
     */
    public static byte[] decodeSecretKeyData(final String[] algorithmName, final byte[] ber, final int offset) throws JSAFE_InvalidKeyException {
        // A null array or one of the wrong length cannot carry the name back, so it is rejected
        // before any parsing.
        if (algorithmName == null || algorithmName.length != 1) {
            throw new JSAFE_InvalidKeyException(DECODE_ERROR);
        }

        try {
            final Asn1Value keyInfoSequence = Asn1Util.parse("SecretKeyInfo", ber, offset);
            final Asn1OctetString keyOctetString = (Asn1OctetString) keyInfoSequence.withName("secretKey");
            final Asn1OctetString algorithmNameOctetString = (Asn1OctetString)
                    keyInfoSequence.withName("secretKeyAlgorithm").withName("algorithm");
            final byte[] algorithmBytes = algorithmNameOctetString.getOctets();
            algorithmName[0] = UTF16_BE.decode(ByteBuffer.wrap(algorithmBytes)).toString();

            final byte[] keyData;
            // A SecretKeyInfo with no secretKey value decodes to an empty key rather than null, so
            // callers can always read keyData.length.
            if(keyOctetString != null) {
                keyData = keyOctetString.getOctets();
            } else {
                keyData = new byte[0];
            }
            return keyData;
        } catch (Asn1Exception e) {
            throw new JSAFE_InvalidKeyException(DECODE_ERROR);
        }
    }
}
