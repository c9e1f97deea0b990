package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cms.CMSException;

import support.text.format.util.MessageUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements an {@link OpenStateOutputStream} for performing encryption of CMS data.
 */
public class CmsEncryptingOutputStream extends OpenStateOutputStream {
    private static final String NO_PADDING = "NoPadding";
    private static final String GCM_MODE = "GCM";
    private static final String CCM_MODE = "CCM";

    private OutputStream out;

    /**
     * The algorithm parameters used to initialize the cipher.
     */
    private AlgorithmParameterSpec params;
    private byte[] iv;
    private SecretKey key;
    /**
     * Indicates whether the stream is open or closed.
     */
    private boolean open = true;
    /**
     * Tag length in bytes. It is the first value given to parameter generation, and close assumes
     * the final output ends in this many tag bytes.
     */
    private final int tagSize = 16;
    byte[] tag = new byte[tagSize];

    private final AlgorithmInfo algorithm;
    /**
     * The CCM MAC size given to the constructor.
     */
    private int aadLength;

    private final String mode;

    private final Closeable owner;
    private byte[] aad;
    private int aadSize;

    private final BaseCipherSpi cipher;

    /**
     * Constructs a <code>CmsEncryptingOutputStream</code> using an algorithm name and key size.
     *
     * @param algorithmName
     *            The algorithm's string name.
     * @param keySize
     *            The chosen key size.
     * @param aad
     *            Optional Additional Authenticated Data. Can be null.
     * @param macSize
     *            CCM mode MAC size.
     * @param owner
     *            The parent object owning this stream.
     * @param rng
     *            An instance of <code>SecureRandom</code>.
     * @param securityContext
     *            The security context used to create the cipher.
     * @exception CMSException
     *                If the cipher cannot be constructed.
     */
    public CmsEncryptingOutputStream(String algorithmName, int keySize, byte[] aad, int macSize, Closeable owner,
                                     SecureRandom rng, SecurityContext securityContext) throws CMSException {

        algorithm = AlgorithmTable.findByTransform(algorithmName, keySize);
        // aadLength holds the MAC size given to the constructor, not the AAD length.
        aadLength = macSize;

        if (algorithm == null) {
            throw new IllegalArgumentException(MessageUtils.concat("The algorithm ", algorithmName, " is not supported."));
        }

        mode = algorithm.getTransformParts()[1];

        if (mode == null || !(mode.equalsIgnoreCase(GCM_MODE) || mode.equalsIgnoreCase(CCM_MODE))) {
            throw new IllegalArgumentException(
                    MessageUtils.concat(MessageUtils.newBuilder("The "), mode, " mode is not supported."));
        }

        this.owner = owner;

        if (aad != null) {
            this.aad = aad;
            aadSize = aad.length;
        }

        // createCipher reads mode and aad, so both are assigned before this call.
        cipher = createCipher(algorithm, rng, securityContext);
    }

    private int encryptBlock(byte[] b, int off, int len) throws CMSException {
        try {
            // Each write goes through update and straight to out.
            byte[] encryptedBlock = cipher.engineUpdate(b, off, len);

            out.write(encryptedBlock, 0, encryptedBlock.length);

            return encryptedBlock.length;
        } catch (Exception e) {
            throw new CMSException(e);
        }
    }

    private BaseCipherSpi createCipher(AlgorithmInfo algorithm, SecureRandom random,
            SecurityContext context) throws CMSException {

        String algName = algorithm.getAlgorithmName();

        try {
            BaseCipherSpi c = (BaseCipherSpi) ServiceFactory.createCipher(algName, context, CipherProvider.allowed);

            c.engineSetMode(mode);
            c.engineSetPadding(NO_PADDING);

            // The key is always null at construction, so a new key is drawn from rng. The byte
            // count rounds up: 128 bits gives 16 bytes, 129 gives 17.
            if (key == null) {
                byte[] keyData = new byte[(algorithm.getKeySize() + 7) / 8];
                random.nextBytes(keyData);
                key = new SecretKeySpec(keyData, algName);
            }

            // Parameter generation receives the values in the order {tagSize, aadSize, aadLength}.
            params = algorithm.generateParameterSpec(
                new int[] {tagSize, aadSize, aadLength}, random);

            if (params == null) {
                throw new CMSException("Could not construct cipher for encryption. Parameters required." );
            }
            c.engineInit(Cipher.ENCRYPT_MODE, key, params, random);

            // In GCM mode the IV is copied from offset 9 of the cipher's IV bytes; a 21-byte
            // result gives a 12-byte iv.
            if (mode.equalsIgnoreCase(GCM_MODE)) {
                iv = new byte[c.engineGetIV().length - 9];
                System.arraycopy(c.engineGetIV(), 9, iv, 0, iv.length);
            }

            // The AAD is fed before any plaintext.
            if (aad != null) {
                c.engineUpdate(aad, 0, aadSize);
            }
            return c;
        } catch (Exception e) {
            // The cause's message is appended with no separator, and the cause itself is not
            // chained.
            throw new CMSException(MessageUtils.newBuilder("Could not construct cipher for encryption.")
                    .append(e.getMessage()).toString());
        }
    }

    /**
     * Sets this output stream's OutputStream.
     *
     * @param out
     *            The stream to use.
     */
    public void setOutput(OutputStream out) {
        this.out = out;
    }

    /**
     * @return The authentication tag.
     */
    public byte[] getTag() {
        return tag;
    }

    /**
     * @return The identifier of the encryption algorithm in use.
     */
    public ObjectIdentifier2 getAlgorithmInfo() {
        return algorithm.getOid();
    }

    /**
     * This method checks if the stream is still open and not closed.
     *
     * @return True is the stream is still open, false otherwise.
     */
    @Override
    public boolean isOpen() {
        return open;
    }

    /**
     * Closes this output stream and releases any system resources associated with the stream.
     *
     * @throws IOException
     *             If finishing the encryption or closing the stream fails.
     */
    @Override
    public void close() throws IOException {
        if (open) {
            try {
                // open is cleared first, so a failing close cannot be retried and later writes
                // throw.
                open = false;

                byte[] finishTrailer = new byte[tagSize];

                try {
                    // The final step runs on empty input. Its output is the remaining ciphertext
                    // followed by a 16-byte tag; for example, 20 bytes split into 4 data bytes and
                    // the tag.
                    byte[] encryptedBlock = cipher.engineDoFinal(new byte[1], 0, 0);

                    if (encryptedBlock != null && encryptedBlock.length > 0) {
                        byte[] data = new byte[encryptedBlock.length - finishTrailer.length];
                        System.arraycopy(encryptedBlock, 0, data, 0, data.length);
                        System.arraycopy(encryptedBlock, data.length, finishTrailer, 0, finishTrailer.length);

                        this.tag = finishTrailer;
                        out.write(data);
                    }

                } catch (Exception e) {
                    throw new CMSException(e);
                }

                // out is closed only when the final step succeeded. The cipher is released and the
                // owner closed in every case.
                out.close();
            } finally {

                cipher.releaseCipher();
                if (owner != null) {
                    owner.close();
                }
            }
        }
    }

    /**
     * @return The parameters used to initialize the cipher, or null if none.
     */
    public AlgorithmParameterSpec getParameterSpec() {
        return params;
    }

    /**
     * @return The IV bytes from offset 9 onwards in GCM mode, or null.
     */
    public byte[] getIv() {
        return iv;
    }

    /**
     * @return the key.
     */
    public SecretKey getKey() {
        return key;
    }

    /**
     * Writes the specified byte to this output stream.
     *
     * @param b
     *            The <code>byte</code>.
     * @exception IOException
     *                If an I/O error occurs.
     */
    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b});
    }

    /**
     * Writes the specified amount of data from a data buffer to the stream.
     *
     * @param b
     *            The data buffer.
     * @param off
     *            The offset within the data buffer.
     * @param len
     *            The amount of data to be written, in bytes.
     *
     * @exception IOException
     *                if an I/O error occurs.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Writing after close throws an IOException.
        if (open) {
            encryptBlock(b, off, len);
        } else {
            throw new IOException("Stream is closed.");
        }
    }
}
