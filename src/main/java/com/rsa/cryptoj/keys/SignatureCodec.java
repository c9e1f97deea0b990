/*
 * Converts DSA and ECDSA signatures between a DER "DSASignature" structure holding r and s and a
 * raw form in which r and s are fixed-width unsigned halves. The width comes from the domain
 * parameters: the byte length of the EC field size or of the DSA subgroup order q.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.DomainParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.SignatureException;

import java.math.BigInteger;

public class SignatureCodec {
    public static int getSignatureLength(DomainParams domainParams) {
        // Example: a 256-bit EC field gives 32 bytes per value, so 64 in all; parameters of any
        // other kind give 0.
        return getFieldByteLength(domainParams) * 2;
    }

    public static byte[] convertDerToRaw(byte[] signatureDer, int offset, int length) {
        try {
            byte[] result = new byte[2 * length];

            Asn1Value asn = Asn1Util.decode("DSASignature", signatureDer, offset);

            byte[] r =
                    ByteUtil.toUnsignedBytes(
                            ((Asn1Integer) asn.withName("r")).getValue());

            byte[] s =
                    ByteUtil.toUnsignedBytes(
                            ((Asn1Integer) asn.withName("s")).getValue());

            // pack r into the first half of the result
            copyRightAligned(r, result, 0, length);

            // pack s then into the second half of the result
            copyRightAligned(s, result, length, length);

            return result;
        } catch (Asn1Exception e) {
            // A decoding failure reaches callers as a SignatureException.
            throw (SignatureException) new SignatureException("Couldn't decode signature parts.");
        }
    }

    public static byte[] convertDerToRaw(byte[] signatureDer, int offset, DomainParams domainParams) {
        return convertDerToRaw(signatureDer, offset, getFieldByteLength(domainParams));
    }

    private static int getFieldByteLength(DomainParams domainParams) {
        int bitlength;
        if (domainParams instanceof ECParams) {
            bitlength = ((ECParams) domainParams).getFieldSize();
        } else if (domainParams instanceof PQGParams) {
            bitlength = ((PQGParams) domainParams).getQ().getBitLength();
        } else {
            return 0;
        }
        // Rounds bits up to whole bytes, so 521 bits give 66 and a 160-bit q gives 20.
        return (bitlength + 7) / 8;
    }

    private static void copyRightAligned(final byte[] bytes, final byte[] result, final int index2, final int viewLength) {
        // Longer input keeps only its last viewLength bytes, such as a 33-byte r with a leading
        // zero in a 32-byte slot; shorter input lands at the right end, so 31 bytes start at
        // index2 + 1.
        if (bytes.length > viewLength) {
            System.arraycopy(bytes, bytes.length - viewLength, result, index2, viewLength);
        } else {
            System.arraycopy(bytes, 0, result, viewLength - bytes.length + index2, bytes.length);
        }
    }

    public static byte[] convertRawToDer(byte[] signatureRaw, int offset, int length) {
        try {
            // Each half is read as an unsigned integer, so a top bit of 1 does not make it
            // negative; an odd length leaves the final byte unread.
            int lengthOneHalf = length / 2;
            byte[] firstHalf = new byte[lengthOneHalf];
            System.arraycopy(signatureRaw, offset, firstHalf, 0, lengthOneHalf);
            byte[] lastHalf = new byte[lengthOneHalf];
            System.arraycopy(signatureRaw, offset + lengthOneHalf, lastHalf, 0, lengthOneHalf);

            return Asn1Util.toBytes(
                    Asn1Util.build(
                            "DSASignature",
                            new BigInteger[] {
                                new BigInteger(1,firstHalf),
                                new BigInteger(1,lastHalf)
                            }));

        } catch (Asn1Exception e) {
            // An encoding failure returns null instead of throwing.
            return null;
        }
    }
}
