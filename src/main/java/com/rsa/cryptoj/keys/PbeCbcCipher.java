/*
 * Builds module parameters for password-based CBC encryption by combining an IV with a salt and an
 * iteration count. createParams takes the IV from the caller's spec. When encrypting without one,
 * it draws a random block-sized IV. Salt and iteration count come from the key unless a
 * PBEParameterSpec supplies them. The chosen IV is kept for engineGetIV, and keys are checked
 * against keyAlgorithm rather than the PBE name.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.provider.ExtendedPBEParameterSpec;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;

import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Base class for password based encryption in CBC mode with an explicit IV.
 */
public class PbeCbcCipher extends PbeCipher {

    private static final String NULL_PARAMS_MESSAGE = "AlgorithmParameters was null.";
    private static final String IV_REQUIRED_MESSAGE = "IV required for this operation mode.";

    /**
     * Must be set before engineInit, since checkKey looks for it inside the key's algorithm name.
     */
    protected String keyAlgorithm;
    /**
     * IV from the latest createParams call; null until then.
     */
    private byte[] iv;

    public PbeCbcCipher(final String pbeAlgorithm, SecurityContext context, List providers) {
        super(pbeAlgorithm, context, providers);
    }

    @Override
    AlgInputParams createParams(final Key key, final AlgorithmParameterSpec jcparams,
                                final SecureRandom secureRandom)
            throws InvalidAlgorithmParameterException, InvalidKeyException {

        IvParameterSpec ivspec;
        byte[] salt;
        int iterations;
        PBEParameterSpec pbeps = null;

        // Extract IV
        AlgorithmParameterSpec newJcparams = jcparams;
        // The IV is taken from an extended spec, or from the IvParameterSpec a PBEParameterSpec
        // holds; the salt and iteration count of either take precedence over the key's.
        if (newJcparams instanceof PBEParameterSpec) {
            pbeps = (PBEParameterSpec) jcparams;
            // For a plain PBEParameterSpec the nested spec may be null, which then takes the no-IV
            // path below.
            newJcparams = pbeps instanceof ExtendedPBEParameterSpec
                    ? new IvParameterSpec(((ExtendedPBEParameterSpec) pbeps).getIV()) : pbeps.getParameterSpec();
        }
        else if ((newJcparams != null) && (!(newJcparams instanceof IvParameterSpec))) {
            throw new InvalidAlgorithmParameterException(
                    "Expected an IvParameterSpec or an ExtendedPBEParameterSpec but was " +
                    newJcparams.getClass().getName());
        }

        if (newJcparams == null) {
            // mode holds toCipherMode's 1 or 2, so the DECRYPT_MODE value 2 matches both decrypt
            // and unwrap, and both must receive an IV.
            if (this.mode == javax.crypto.Cipher.DECRYPT_MODE || this.mode == javax.crypto.Cipher.UNWRAP_MODE) {
                throw new InvalidAlgorithmParameterException(IV_REQUIRED_MESSAGE);
            }
            // Set the IV for random generation
            this.iv = new byte[engineGetBlockSize()];
            // Encryption without an IV gets a fresh random one of engineGetBlockSize bytes.
            secureRandom.nextBytes(this.iv);
        }
        else {
            ivspec = (IvParameterSpec) newJcparams;
            this.iv = ivspec.getIV();
        }

        // Derive salt and iteration count from Key
        if (key instanceof PBEKey) {
            final PBEKey pbeKey = (PBEKey) key;
            salt = pbeKey.getSalt();
            iterations = pbeKey.getIterationCount();
        }
        else if (key instanceof PBEKeySpec) {
            final PBEKeySpec pbeKeySpec = (PBEKeySpec) key;
            salt = pbeKeySpec.getSalt();
            iterations = pbeKeySpec.getIterationCount();
        }
        else {
            throw new InvalidKeyException(ILLEGAL_KEY_MESSAGE);
        }
        // A PBEParameterSpec overrides the key's salt and iteration count, even when the key
        // carried its own.
        if (pbeps != null) {
            salt = pbeps.getSalt();
            iterations = pbeps.getIterationCount();
        }

        // Set the parameters
        final AlgInputParams jsafeParams = ModuleSelector.firstParams(this.context, this.providers);
        // The parameter object comes from ModuleSelector.firstParams and receives the three values
        // under the names iv, salt and iterCount.
        jsafeParams.set("iv", this.iv);
        jsafeParams.set("salt", salt);
        jsafeParams.set("iterCount", new Integer(iterations));
        return jsafeParams;
    }

    public void setKeyAlgorithm(String keyAlgorithm) {
        this.keyAlgorithm = keyAlgorithm;
    }

    void checkKey(final Key key) throws InvalidKeyException {
        // With keyAlgorithm AES, for example, a key whose algorithm is PBEWithHmacSHA256AndAES_128
        // passes, while a DESede key fails.
        if (key == null || key.getAlgorithm().indexOf(keyAlgorithm) < 0) {
            throw new InvalidKeyException(BaseCipherSpi.INVALID_KEY_MESSAGE);
        }
    }

    /**
     * A 16-byte IV length; PbeSha1DesedeCipher returns 8 instead.
     */
    protected int getIvLength() {
        return 16;
    }

    public byte[] engineGetIV() {
        if (this.iv == null)
            return null;
        // A copy is returned so callers cannot change the IV this instance holds.
        return this.iv.clone();
    }

    public void engineInit(int opmode, Key key, AlgorithmParameters jcparams,
                           java.security.SecureRandom random)
            throws InvalidAlgorithmParameterException, InvalidKeyException {
        if (jcparams == null) {
            throw new InvalidAlgorithmParameterException(NULL_PARAMS_MESSAGE);
        }
        try {
            // Only an IvParameterSpec is taken from AlgorithmParameters, so on this path salt and
            // iteration count always come from the key.
            engineInit(opmode, key, jcparams.getParameterSpec(IvParameterSpec.class), random);
        } catch (InvalidParameterSpecException e) {
            // this exceptions indicates AlgorithmParameters and AlgorithmParameterSpec mismatch
            throw new InvalidAlgorithmParameterException(e.getMessage());
        }
    }

    public void engineInit(int opmode, Key key, java.security.SecureRandom random) throws InvalidKeyException {
        try {
            // Unlike PbeCipher, a null spec is accepted here: encryption draws a random IV, while
            // decryption fails with the IV-required message, rethrown as InvalidKeyException.
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }
}
