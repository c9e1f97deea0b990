package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cms.CMSException;

import support.text.format.util.MessageUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements an {@link OpenStateInputStream} for performing decryption of CMS data.
 */
public class CmsDecryptingInputStream extends OpenStateInputStream {
    private static final String NO_PADDING = "NoPadding";
    private static final String GCM_MODE = "GCM";
    private static final String CCM_MODE = "CCM";

    /**
     * Holds final-step output that did not fit the caller's buffer. Once it is set, reads are
     * served only from it and the source is never read again.
     */
    private byte[] pending;
    private int pendingOffset;

    /**
     * Holds update-step output that did not fit the caller's buffer; it is handed out before the
     * source is read again.
     */
    private byte[] carry;
    private int carryOffset;

    /**
     * Indicates whether the stream is open or closed.
     */
    private boolean open = true;

    private int aadLength = 0;
    private int bufferLength = 0;

    /**
     * Cleared once all final-step output has been handed out; after that every read returns -1.
     */
    private boolean reading = true;

    /**
     * Indicates whether the data integrity check was successful or not.
     */
    private boolean authenticated = false;

    private final InputStream source;

    private final String mode;
    private byte[] aad;

    private byte[] trailer;
    private final BaseCipherSpi cipher;
    private final Closeable owner;

    /**
     * Constructs a {@link CmsDecryptingInputStream} from raw key bytes. CCM mode requires a non-zero
     * <code>bufferLength</code>.
     *
     * @param source
     *            The source <code>InputStream</code> from which to read the encrypted data.
     * @param bufferLength
     *            A length passed to the parameter decoding of the algorithm; must not be 0 in CCM mode.
     * @param aad
     *            Optional Additional Authenticated Data.
     * @param trailer
     *            The bytes passed to the final cipher step.
     * @param algorithmId
     *            The <seealso cref="AlgorithmIdentifier"/> for this transaction.
     * @param keyBytes
     *            The key to use for decrypting the data.
     * @param contentType
     *            The content type (not used).
     * @param owner
     *            The parent object owning this stream.
     * @param context
     *            The security context used to create the cipher.
     */
    public CmsDecryptingInputStream(InputStream source, int bufferLength, byte[] aad, byte[] trailer,
        AlgorithmIdentifier algorithmId, byte[] keyBytes, ObjectIdentifier2 contentType, Closeable owner,
        SecurityContext context) {

        this.source = source;

        AlgorithmInfo algorithm = AlgorithmTable.findByOid(algorithmId.getOid());
        if (algorithm == null) {
            throw new IllegalArgumentException(MessageUtils.newBuilder("The algorithm ")
                    .append(algorithmId.getOid()).append(" is not supported for CMS.").toString());
        }

        // Element 1 of the transform parts is taken as the mode and compared without regard to
        // case.
        mode = algorithm.getTransformParts()[1];

        this.bufferLength = bufferLength;
        if (mode == null || !(mode.equalsIgnoreCase(GCM_MODE) || mode.equalsIgnoreCase(CCM_MODE))) {
            throw new IllegalArgumentException(
                    MessageUtils.concat(MessageUtils.newBuilder("The mode "), mode, " is not supported."));
        }

        // In CCM mode bufferLength must not be 0, because it goes to parameter decoding together
        // with aadLength.
        if ((mode.equalsIgnoreCase(CCM_MODE)) && bufferLength == 0) {
            throw new IllegalArgumentException(
                    "The CCM mode can only be used "
                            + "either with a BufferedDecoder or a CCMDecoder.");
        }

        // With null aad, aadLength stays 0, so parameter decoding receives {0, bufferLength}.
        if (aad != null) {
            aadLength = aad.length;
            this.aad = aad;
        }
        this.trailer = trailer;

        // decodeParameterSpec receives the lengths in the order {aadLength, bufferLength}; keep
        // that order.
        AlgorithmParameterSpec parameterSpec =
                algorithm.decodeParameterSpec(new int[] {aadLength, this.bufferLength}, algorithmId.getParameters());

        // createCipher reads mode and aad, so both must be assigned before this call.
        cipher = createCipher(algorithm, keyBytes, parameterSpec, context);
        this.owner = owner;
    }

    /**
     * Constructs a {@link CmsDecryptingInputStream} from raw key bytes, without the CCM buffer length check.
     *
     * @param source
     *            The input stream containing encrypted data.
     * @param algorithmId
     *            The algorithm.
     * @param bufferLength
     *            A length passed to the parameter decoding of the algorithm.
     * @param aad
     *            Optional Additional Authenticated Data.
     * @param trailer
     *            The bytes passed to the final cipher step.
     * @param encodedKey
     *            The key to use for decrypting the data.
     * @param contentType
     *            The content type (not used).
     * @param owner
     *            The parent object owning this stream.
     * @param context
     *            The security context used to create the cipher.
     */
    public CmsDecryptingInputStream(InputStream source, AlgorithmIdentifier algorithmId, int bufferLength,
        byte[] aad, byte[] trailer, byte[] encodedKey, ObjectIdentifier2 contentType, Closeable owner,
        SecurityContext context) {

        this.source = source;
        AlgorithmInfo algorithm = AlgorithmTable.findByOid(algorithmId.getOid());
        if (algorithm == null) {
            throw new IllegalArgumentException(MessageUtils.newBuilder("The algorithm ")
                    .append(algorithmId.getOid()).append(" is not supported for CMS.").toString());
        }

        mode = algorithm.getTransformParts()[1];
        this.bufferLength = bufferLength;

        if (mode == null || !(mode.equalsIgnoreCase(GCM_MODE) || mode.equalsIgnoreCase(CCM_MODE))) {
            throw new IllegalArgumentException(
                    MessageUtils.concat(MessageUtils.newBuilder("The mode "), mode, " is not supported."));
        }

        if (aad != null) {
            aadLength = aad.length;
            this.aad = aad;
        }

        this.trailer = trailer;

        AlgorithmParameterSpec param =
                algorithm.decodeParameterSpec(new int[] {aadLength, this.bufferLength}, algorithmId.getParameters());

        cipher = createCipher(algorithm, encodedKey, param,
                context);
        this.owner = owner;
    }

    private BaseCipherSpi createCipher(AlgorithmInfo algorithm, byte[] key,
            AlgorithmParameterSpec params, SecurityContext context) {

        String algName = algorithm.getAlgorithmName();

        try {
            BaseCipherSpi c = (BaseCipherSpi) ServiceFactory.createCipher(algName, context, CipherProvider.allowed);

            // The mode and padding are set before init.
            c.engineSetMode(mode);
            c.engineSetPadding(NO_PADDING);

            SecretKeySpec k = new SecretKeySpec(key, algName);
            // Without a parameter spec the cipher is initialised from the key alone.
            if (params == null) {
                c.engineInit(Cipher.DECRYPT_MODE, k, null);
            } else {
                c.engineInit(Cipher.DECRYPT_MODE, k, params, null);
            }

            // The AAD is fed right after init, before any ciphertext reaches the cipher.
            if (aad != null) {
                c.engineUpdate(aad, 0, aadLength);
            }

            return c;

        } catch (Exception e) {
            throw new IllegalArgumentException(MessageUtils.concat("Problem with ", algName,
                    " and/or key size. Check FIPS140 mode."));
        }
    }

    /**
     * Closes the source before the final step, so no data can be read after the check. trailer
     * must be non-null here. An IllegalBlockSizeException is rethrown as a BadPaddingException
     * with the original as its cause. The cipher is released in every case.
     */
    private byte[] finishCipher() throws IOException, BadPaddingException {
        try {
            // First, close the source stream. No more data should be read from it.
            source.close();

            byte[] finishResult = null;
            try {
                finishResult = cipher.engineDoFinal(trailer, 0, trailer.length);
                authenticated = true;
            } catch (IllegalBlockSizeException e) {
                authenticated = false;
                BadPaddingException failure = new BadPaddingException(e.getMessage());
                failure.initCause(e);
                throw failure;
            }
            return finishResult;
        } finally {
            cipher.releaseCipher();
        }
    }

    protected void setTrailer(byte[] trailer) {
        this.trailer = trailer;
    }

    /**
     * This method checks if the stream is still open.
     *
     * @return True is the stream is still open, false otherwise.
     */
    @Override
    public boolean isOpen() {
        return open;
    }

    /**
     * Verifies if the data was successfully verified by passing the integrity check.
     *
     * @return <code>True</code> if the integrity check successful or <code>false</code> otherwise.
     */
    public boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * Closes this input stream, the source stream, and the owner if there is one.
     */
    @Override
    public void close() throws IOException {
        // A second close does nothing. open is cleared only after the source closes. The cipher is
        // still released and the owner closed if source.close throws, and IOExceptions from the
        // owner are swallowed.
        if (open) {
            try {
                source.close();
                open = false;
            } finally {
                cipher.releaseCipher();
                if (owner != null) {
                    try {
                        owner.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];

        int amountRead = read(one);
        if (amountRead == -1) {
            return -1;
        } else {
            // The mask gives 0..255, so a 0xFF byte is not confused with the -1 end marker.
            return one[0] & 0xff;
        }
    }

    /**
     * Reads up to <code>len</code> bytes of data from this input stream into an array of bytes. This method
     * blocks until some input is available.
     *
     * @param b
     *            The buffer into which the data is read.
     * @param off
     *            The start offset of the data.
     * @param len
     *            The maximum number of bytes to read.
     *
     * @return The total number of bytes read into the buffer, or -1 if there is no more data because the end of
     *         the stream has been reached.
     *
     * @exception CMSException
     *                If reading or decrypting fails.
     */
    @Override
    public int read(byte[] b, int off, int len) throws CMSException {

        // Once the stream is closed or drained, read returns -1 without touching the source.
        if (!open || !reading) {
            return -1;
        }

        // A zero-length request returns 0 before the source is read, so it never triggers the
        // final step.
        if (len == 0) {
            return 0;
        }

        int offset = off;

        if (carry != null) {
            int carryRemaining = carry.length - carryOffset;
            if (len > carryRemaining) {
                len = carryRemaining;
            }
            System.arraycopy(carry, carryOffset, b, offset, len);
            carryOffset += len;
            if (carryOffset == carry.length) {
                carry = null;
            }
            return len;
        }

        // Copies min(len, remaining) bytes. With 40 pending bytes and len 16, reads return 16, 16
        // and then 8, after which reading is cleared.
        if (pending != null) {
            int pendingRemaining = pending.length - pendingOffset;

            if (len > pendingRemaining) {
                len = pendingRemaining;
            }

            System.arraycopy(pending, pendingOffset, b, offset, len);
            pendingOffset += len;

            if (pendingOffset == pending.length) {
                reading = false;
            }
            return len;
        }

        try {
            int amountWritten;
            do {
                int decodedRead;
                // At most len ciphertext bytes are read per pass.
                byte[] readBuffer = new byte[len];
                int amountRead = source.read(readBuffer, 0, len);
                // The end of the source runs the final step once. After that, the pending buffer
                // or the cleared reading flag keeps it from running again.
                if (amountRead == -1) {
                    byte[] finishResult = finishCipher();

                    // If the final step produces no output, -1 is returned.
                    if (finishResult == null || finishResult.length <= 0) {
                        decodedRead = -1;
                    } else {
                        int finishWrittenCount = finishResult.length;

                        if (len > finishWrittenCount) {
                            amountWritten = finishWrittenCount;
                        } else {
                            amountWritten = len;
                        }

                        System.arraycopy(finishResult, 0, b, offset, amountWritten);

                        // If the final output is 20 bytes and len is 16, 16 bytes are returned and
                        // 4 are kept as pending.
                        if (finishWrittenCount > len) {
                            int remaining = finishWrittenCount - amountWritten;
                            pending = new byte[remaining];
                            System.arraycopy(finishResult, amountWritten, pending, 0, remaining);
                        } else if (finishWrittenCount <= len) {
                            reading = false;
                        }
                        decodedRead = amountWritten;
                    }
                } else {
                    // Update may return fewer bytes than it consumed, or none at all. A zero
                    // result makes the loop read again.
                    byte[] decoded = cipher.engineUpdate(readBuffer, 0, amountRead);
                    int written = decoded.length;

                    if (len > written) {
                        amountWritten = written;
                    } else {
                        amountWritten = len;
                    }

                    System.arraycopy(decoded, 0, b, offset, amountWritten);

                    if (written != amountWritten) {
                        carry = new byte[written - amountWritten];
                        carryOffset = 0;
                        System.arraycopy(decoded, amountWritten, carry, 0, carry.length);
                    }
                    decodedRead = amountWritten;
                }
                // The loop repeats only while nothing was produced and returns on the first
                // non-zero result.
                if (decodedRead != 0) {
                    return decodedRead;
                }
                amountWritten = decodedRead;
            } while (amountWritten == 0);
            return -1;
        } catch (Exception e) {
            throw new CMSException(e);
        }
    }
}
