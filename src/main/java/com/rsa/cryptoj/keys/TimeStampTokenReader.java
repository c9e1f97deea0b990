/*
 * Reads a timestamp token and decodes its TSTInfo while the constructor runs. decodeTimeStampInfo
 * reads each field from berInput, builds a TimeStampInfoImpl and replaces the content stream with
 * an empty one whose close closes derInput. It also rejects any byte left on derInput.
 * getTimeStampInfo returns the stored object after the superclass check.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cms.Accuracy;
import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.TimeStampInfo;
import com.rsa.jsafe.cms.TimeStampTokenDecoder;

import support.text.format.util.MessageUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Date;

/**
 *  Reader for a CMS {@code TimeStampToken}.
 *  <p/>
 *  In addition it provides a method for accessing the
 *  encapsulated {@code TimeStampInfo}.
 */

public final class TimeStampTokenReader extends TimeStampTokenDecoder {

    /**
     * Set by decodeTimeStampInfo during construction; if decoding throws, the constructor fails.
     */
    private TimeStampInfoImpl timeStampInfo;

    /**
     *  Constructs a timestamp token reader and decodes the encapsulated
     *  {@code TSTInfo}.
     *
     * @param pInput            is the input stream containing the encoded
     *                          timestamp token
     * @param pPaddingBytesLen  is the second input stream passed to the decoder
     * @param pSecurityContext  is the security context for processing the
     *                          timestamp token
     * @throws IOException if the token cannot be read or decoded
     */

    public TimeStampTokenReader(InputStream pInput,
                                InputStream pPaddingBytesLen, SecurityContext pSecurityContext)
            throws IOException {
        super(pInput, pPaddingBytesLen, pSecurityContext);
        decodeTimeStampInfo();
    }

    /**
     * Returns null when accuracy is absent; missing seconds, millis or micros default to 0, e.g.
     * only millis 500 gives Accuracy(0, 500, 0). Values that Accuracy rejects become CMSException.
     */
    private Accuracy parseAccuracy(Asn1Value tsInfo) throws CMSException {
        Asn1Value asn1Acc = tsInfo.withName("accuracy");
        if (asn1Acc == null) {
            return null;
        }

        long seconds = 0L;
        int millis = 0;
        int micros = 0;
        Asn1Value secondsValue = asn1Acc.withName("seconds");
        if (secondsValue != null) {
            seconds = ((Asn1Integer) secondsValue).longValue();
        }
        Asn1Value millisValue = asn1Acc.withName("millis");
        if (millisValue != null) {
            millis = ((Asn1Integer) millisValue).intValue();
        }
        Asn1Value microsValue = asn1Acc.withName("micros");
        if (microsValue != null) {
            micros = ((Asn1Integer) microsValue).intValue();
        }
        try {
            return new Accuracy(seconds, millis, micros);
        } catch (IllegalArgumentException e) {
            throw new CMSException(e.getMessage());
        }
    }

    /**
     * An ASN.1 decoding error anywhere in this method is rethrown as CMSException with its
     * message.
     */
    private void decodeTimeStampInfo() throws IOException {

        try {
            final Asn1Value tsTokenInfo = Asn1Util.decode(TypeRegistry.INSTANCE.lookup("TSTInfo"), berInput);

            final int version = ((Asn1Integer) tsTokenInfo.withName("version")).intValue();

            // Versions 0 and 1 are accepted; anything higher stops decoding.
            if (version > 1) {
                throw new CMSException("Unable to decode: Unsupported TSTInfo version " + version);
            }

            final String policyId = tsTokenInfo.withName("policy").toString();
            final Asn1Value messageImprint = tsTokenInfo.withName("messageImprint");

            final Asn1Value tsTokenDigestAlgorithm = messageImprint.withName("hashAlgorithm");
            // The hash algorithm identifier is turned into its name, which getDigestAlgorithm
            // later returns.
            final String digestAlgorithm = new AlgorithmIdentifier(tsTokenDigestAlgorithm).getName();
            final byte[] digestValue = ((Asn1OctetString) messageImprint.withName("hashedMessage")).getBytes();
            final BigInteger serialNumber = ((Asn1Integer) tsTokenInfo.withName("serialNumber")).bigIntegerValue();
            final Date generationTime = ((GeneralizedTime) tsTokenInfo.withName("genTime")).getDate();
            final Accuracy accuracy = parseAccuracy(tsTokenInfo);
            final Asn1Value orderingValue = tsTokenInfo.withName("ordering");
            // An absent ordering field counts as false; an absent nonce stays null.
            final boolean ordering = orderingValue != null ? ((BooleanValue) orderingValue).getBoolean() : false;
            final Asn1Value nonceValue = tsTokenInfo.withName("nonce");
            final BigInteger nonce = (nonceValue != null) ? ((Asn1Integer) nonceValue).bigIntegerValue() : null;

            final Asn1Value authorityNameValue = tsTokenInfo.withName("tsa");
            GeneralName authorityName = null;
            if (authorityNameValue != null) {
                // Only the first element inside tsa is re-encoded and parsed as the GeneralName.
                authorityName = new GeneralName(Asn1Util.toBytes(authorityNameValue.elementAt(0)));
            }

            // Null when the token has no extensions; TimeStampInfoImpl handles that case.
            final SequenceOfValue extensions = (SequenceOfValue) tsTokenInfo.withName("extensions");
            timeStampInfo = new TimeStampInfoImpl(policyId, digestAlgorithm, digestValue, serialNumber, generationTime,
                    accuracy, ordering, nonce, authorityName, extensions);

            // The content has been consumed here, so readers of the content stream get no bytes;
            // closing it closes derInput.
            contentStream = new EmptyInputStream(createStreamCloser());
            // Any byte left on derInput after TSTInfo counts as trailing data and fails decoding.
            final int garbage = derInput.read();
            if (garbage != -1) {
                throw new CMSException("Unexpected value.");
            }
        } catch (Asn1Exception asn1Exc) {
            throw new CMSException(MessageUtils.format(asn1Exc,
                    MessageUtils.builder("Could not decode data, invalid encoding encountered: ")));
        }
    }

    private Closeable createStreamCloser() {
        return new Closeable() {
            @Override
            public void close() throws IOException {
                derInput.close();
            }
        };
    }

    @Override
    public TimeStampInfo getTimeStampInfo() throws CMSException {
        checkDecoded();
        return timeStampInfo;
    }

}
