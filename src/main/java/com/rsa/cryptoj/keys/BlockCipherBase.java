package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.SecureRandom;

import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

/**
 * Base for block ciphers. It keeps the feedback mode and padding set through the JCE, ECB with
 * PKCS #5 padding until they are set, and asks the module for the cipher named
 * "algorithm/mode/padding".
 */
public abstract class BlockCipherBase extends BaseCipherSpi
{
    String feedbackMode = "ECB";

    String padding = "PKCS5Padding";

    public BlockCipherBase(final String algorithm, final SecurityContext context, final List providers, final CryptoModule module) {
        super(algorithm, context, providers, module);
    }

    @Override
    String getCipherName() {
        // After setMode("cbc") and setPadding("NoPadding") on "AES" this gives "AES/CBC/NoPad".
        return this.algorithm + "/" + this.feedbackMode + "/" + this.padding;
    }

    /**
     * The module cipher's block size; subclasses whose cipher is made at init return a constant.
     */
    protected int getBlockSize() {
        return this.cipher.getBlockSize();
    }

    @Override
    public int engineGetBlockSize() {
        return getBlockSize();
    }

    // A random IV of one block
    byte[] generateIv(final SecureRandom random) {
        final byte[] iv = new byte[getBlockSize()];
        random.nextBytes(iv);
        return iv;
    }

    @Override
    public void engineSetMode(final String mode) throws NoSuchAlgorithmException {
        // Modes are matched and stored upper-case, so "cbc" is accepted and named "CBC".
        final String m = mode.toUpperCase();
        if (!m.equals("ECB") && !m.equals("CBC") && !m.equals("CFB") && !m.equals("OFB") && !m.equals("CTR") && !m.equals("GCM") && !m.equals("CCM")) {
            throw new NoSuchAlgorithmException("Unsupported feedback mode: " + mode);
        }
        // Only the mode changes; the padding keeps whatever was set before.
        this.feedbackMode = m;
    }

    @Override
    public void engineSetPadding(final String padding) throws NoSuchPaddingException {
        // An empty name, as CipherNames gives for no padding, is the same as NoPadding.
        if (padding.length() == 0 || padding.equalsIgnoreCase("NoPadding")) {
            // Stored as "NoPad", not the JCE name, and that is the form getCipherName puts in the
            // cipher name.
            this.padding = "NoPad";
        } else if (padding.equalsIgnoreCase("PKCS5Padding")) {
            this.padding = "PKCS5Padding";
        } else {
            throw new NoSuchPaddingException("Unsupported padding: " + padding);
        }
    }
}
