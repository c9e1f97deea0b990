/*
 * Decrypts a password-protected CMS EnvelopedData that holds key bytes. It accepts either an
 * envelope given directly under another tag or one wrapped inside an outer value.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cms.KeyContainer;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public abstract class EnvelopeDecoder {
    /**
     * Advances twice into the data. If the header byte then read equals matchedTag, the data is
     * the envelope itself and null is returned; otherwise the next value is decoded and its full
     * encoding is returned. The first advance must succeed, or Asn1Exception is thrown.
     */
    private static byte[] extractEnvelopedContent(byte[] data, int matchedTag) throws IOException {
        BerInputStream in = BerInputStream.fromBytes(data);
        if(!in.nextValue())
            throw new Asn1Exception("Invalid EnvelopedData");
        in.nextValue();

        byte[] headerBytes = in.getHeaderBytes();
        int tag = headerBytes[0];

        if(tag == matchedTag)
            return null;

        AnyValue encoded = (AnyValue)Asn1Util.decode(AnyTag.INSTANCE, in);
        return encoded.getEncoded();
    }

    static byte[] decryptEnvelope(
            char[] password,
            SecurityContext protector,
            Asn1Value envelope) throws IOException {
        byte[] encoded = ((AnyValue)envelope).getEncoded();

        // Tag 2 is the universal INTEGER tag, as in the version field that opens EnvelopedData.
        byte[] legacy = extractEnvelopedContent(encoded, 2);

        if(legacy == null) {
            // Retag the implicitly tagged envelope as a plain SEQUENCE
            encoded[0] = 48;
        } else {
            encoded = legacy;
        }

        ByteArrayInputStream in = new ByteArrayInputStream(encoded);
        EnvelopedDataDecoderImpl decoder = new EnvelopedDataDecoderImpl(in, null, protector);
        // Only the first recipient is used, unlocked with the password.
        decoder.decryptContentEncryptionKey(decoder.getRecipientInfos()[0], new KeyContainer(password));
        return decoder.getContentBytes();
    }
}
