/*
 * Serves as the base for PBE ciphers whose module cipher is chosen by PBE algorithm name at
 * construction, so engineInit reuses it instead of selecting one. Keys must name PBE and are
 * passed whole to the key handle. Module parameters come from ParamsConverter, and
 * engineGetParameters reads them back. Initialization needs parameters, either as a spec or as
 * AlgorithmParameters holding a PBEParameterSpec, while mode and padding are fixed by the
 * algorithm name.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.SecureRandom;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;

import javax.crypto.spec.PBEParameterSpec;

/**
 * Abstract base class for password based encryption cipher exposed through JCE interface.
 */
public abstract class PbeCipher extends BlockCipherBase {

    static final String ILLEGAL_KEY_MESSAGE = "Illegal key object, expected PBEKey OR PBEKeySpec.";

    static final int SALT_LENGTH = 8;

    public PbeCipher(final String pbeAlgorithm, SecurityContext context, List providers) {
        // A null module goes to the base; the selected cipher and its module are then stored right
        // away, so the cipher exists before any init.
        super(pbeAlgorithm, context, providers, null);
        final CryptoModule[] holder = new CryptoModule[1];
        this.cipher = ModuleSelector.getSymmetricCipher(getCipherName(), this.context, this.providers, holder);
        this.module = holder[0];
    }

    AlgInputParams createParams(final Key key, final AlgorithmParameterSpec jcparams,
                                final SecureRandom secureRandom)
            throws InvalidAlgorithmParameterException, InvalidKeyException {

        // Uses the direction that engineInit already stored in mode.
        return ParamsConverter.createAlgParams(this.mode, jcparams, this.context, this.providers, secureRandom);
    }

    String getCipherName() {
        // the PBE algorithm name is used as the cipher name
        return algorithm;
    }

    void checkKey(final Key key) throws InvalidKeyException {
        if (key == null || !key.getAlgorithm().contains("PBE")) {
            throw new InvalidKeyException("Invalid key.");
        }
    }

    // the whole key object is passed on, without the key algorithm
    SecretKeyWrapper toKeyHandle(Key key) {
        return SecretKeyWrapper.fromKey(key, this.context, this.providers);
    }

    public byte[] engineGetIV() {
        if (cipher == null) {
            return null;
        }
        // Returns a zero-filled array one block long, not an IV read from the cipher.
        return new byte[engineGetBlockSize()];
    }

    public AlgorithmParameters engineGetParameters() {
        return ParamsConverter.toPbeAlgParams(this.context, this.cipher, this.providers);
    }

    public void engineInit(int opmode, Key key, AlgorithmParameters jcparams,
                           java.security.SecureRandom random)
            throws InvalidAlgorithmParameterException, InvalidKeyException {
        if (jcparams == null) {
            throw new InvalidAlgorithmParameterException ("AlgorithmParameters was null.");
        }

        try {
            // The parameters must yield a PBEParameterSpec; any other kind is reported with the
            // parameters' algorithm name.
            engineInit(opmode, key, jcparams.getParameterSpec(PBEParameterSpec.class), random);
        } catch (InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException("Unsupported Algorithm Parameters "+jcparams.getAlgorithm()+", PBE expected.");
        }
    }

    public void engineInit(int opmode, Key key, java.security.SecureRandom random) throws InvalidKeyException {
        // Initialization without parameters is refused here; PbeFixedCipher and PbeCbcCipher
        // override this.
        throw new InvalidKeyException("Default parameters not supported");
    }

    public void engineSetMode(String mode) {
        // ignore; it is inherent to PBE cipher
    }

    public void engineSetPadding(String padding) {
        // ignore; it is inherent to PBE cipher
    }

}
