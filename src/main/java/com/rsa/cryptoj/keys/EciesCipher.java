/*
 * Adapts the module's ECIES asymmetric cipher to the JCE Cipher API. prepare creates the module
 * cipher lazily, under the name given at construction, and reuses it afterwards. Every parameter
 * path refuses any non-null input. Mode and padding accept only their empty or "none" forms, so
 * the cipher is set up by its name and key alone.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

/**
 * JCE ECIES cipher, done by the module's asymmetric cipher of the given name, such as
 * "ECIES/AES/SHA1/SHA1/ECDHC/128" or "ECIES/XOR/SHA1/SHA1/ECDHC". It takes no parameters, mode or
 * padding.
 */
public class EciesCipher extends CipherEngine
{
    public EciesCipher(final String moduleName, final SecurityContext context, final List providers) {
        super("ECIES", context, providers);
        // The full module algorithm string, kept apart from the plain "ECIES" name passed to the
        // base class.
        this.moduleName = moduleName;
    }

    @Override
    String getCipherName() {
        return "EC";
    }

    @Override
    void prepare() {
        // The cipher is created only once; a later prepare keeps the existing one.
        if (this.cipher == null) {
            this.cipher = this.cryptoModule.newAsymmetricCipher(this.moduleName);
        }
    }

    @Override
    protected AlgInputParams toCryptoParams(final AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
        // Only null is accepted; any spec is rejected, with its class name in the message.
        if (spec != null) {
            throw new InvalidAlgorithmParameterException(BaseCipherSpi.UNSUPPORTED_SPEC_MESSAGE + spec.getClass().getName());
        }
        return null;
    }

    @Override
    protected AlgorithmParameterSpec toParameterSpec(final AlgorithmParameters params) throws InvalidAlgorithmParameterException {
        if (params != null) {
            throw new InvalidAlgorithmParameterException(BaseCipherSpi.INVALID_PARAMS_MESSAGE);
        }
        return null;
    }

    @Override
    public int engineGetKeySize(final Key key) throws InvalidKeyException {
        if (!(key instanceof ECKey)) {
            throw new InvalidKeyException("Invalid key.");
        }
        // Non-EC keys are rejected first. The key size is the curve's field size in bits, for
        // example 256 for a P-256 key.
        return ((ECKey) key).getParams().getCurve().getField().getFieldSize();
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        // No parameters are ever produced, matching the refusal of all parameters on input.
        return null;
    }

    @Override
    protected void engineSetMode(final String mode) throws NoSuchAlgorithmException {
        // The empty string or "NONE" in any letter case passes; anything else, such as "CBC",
        // fails.
        if (mode.length() != 0 && !mode.equalsIgnoreCase("NONE")) {
            throw new NoSuchAlgorithmException("ECIES does not support feedback modes.");
        }
    }

    @Override
    protected void engineSetPadding(final String padding) throws NoSuchPaddingException {
        // As with the mode, only the empty string or "NoPadding" in any letter case is accepted.
        if (padding.length() != 0 && !padding.equalsIgnoreCase("NoPadding")) {
            throw new NoSuchPaddingException("ECIES does not support padding.");
        }
    }
}
