/*
 * Encodes and parses a DER sequence holding an EncodedContainer element created with 12288,
 * followed by an octet string. encodeEncryptedPkcs8 writes the two caller ranges into it;
 * locateEncryptedData decodes the same layout and reports where the octet string's contents sit.
 * ASN.1 failures in either become CryptoJException carrying the original message.
 */
package com.rsa.cryptoj.keys;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.EncodedContainer;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.OctetStringContainer;
import com.rsa.asn1.SequenceContainer;

import support.text.format.util.MessageUtils;

public final class Pkcs8Codec
{
    public static byte[] encodeEncryptedPkcs8(byte encryptedGenericKey[], int genericKeyOffset, int genericKeyLen, byte headerAuthTag[], int headerAuthTagOffset, int headerAuthTagLen)
    {
        try
        {
            SequenceContainer seq = new SequenceContainer(0, true, 0);
            EndContainer endContainer = new EndContainer();
            // Container order matters: the sequence opens, its two fields follow in order, and
            // EndContainer closes it; decoding expects the same order.
            return ASN1.derEncode(new ASN1Container[] {
                seq, new EncodedContainer(12288, true, 0, encryptedGenericKey, genericKeyOffset, genericKeyLen), new OctetStringContainer(0, true, 0, headerAuthTag, headerAuthTagOffset, headerAuthTagLen), endContainer
            });
        }
        catch(ASN_Exception e)
        {
            throw new CryptoJException(MessageUtils.appendMessage(e, MessageUtils.builder("Cannot build the PKCS #8 encrypted key. ("), ")"));
        }
    }

    public static int[] locateEncryptedData(byte encodedEncryptedPkcs8[], int rangeOffset)
    {
        SequenceContainer seq = new SequenceContainer(0);
        EndContainer endContainer = new EndContainer();
        EncodedContainer encryptedDataContainer = new EncodedContainer(12288);
        OctetStringContainer hmacFieldContainer = new OctetStringContainer(0);
        ASN1Container pkcs8Message[] = {
            seq, encryptedDataContainer, hmacFieldContainer, endContainer
        };
        try
        {
            ASN1.berDecode(encodedEncryptedPkcs8, rangeOffset, pkcs8Message);
        }
        catch(ASN_Exception e)
        {
            throw new CryptoJException(MessageUtils.appendMessage(e, MessageUtils.builder("Cannot build the PKCS #8 encrypted key. ("), ")"));
        }
        // Returns {offset, length} of the octet string's contents within encodedEncryptedPkcs8,
        // not of the encoded field before it.
        return (new int[] {
            hmacFieldContainer.dataOffset, hmacFieldContainer.dataLen
        });
    }
}
