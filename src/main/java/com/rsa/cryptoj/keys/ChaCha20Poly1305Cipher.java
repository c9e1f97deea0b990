/*
 * Configures ChaCha20-Poly1305 authenticated encryption on the shared stream-cipher base.
 * createParams accepts only a ChaCha20ParameterSpec and passes just its nonce to the cipher, with
 * no counter. checkKey accepts any key whose algorithm name is a prefix of "ChaCha20-Poly1305", so
 * a plain "ChaCha20" key passes. engineGetParameters rebuilds a nonce-only spec from the cipher's
 * current parameters, and engineUpdateAAD sends additional authenticated data straight to the
 * underlying cipher.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.provider.ChaCha20ParameterSpec;
import com.rsa.jsafe.provider.ProviderFactory;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;

public class ChaCha20Poly1305Cipher extends CipherBase
{
    public ChaCha20Poly1305Cipher(final SecurityContext securityContext, final List list) {
        super("ChaCha20-Poly1305", securityContext, list);
    }
    
    @Override
    AlgInputParams createParams(final Key key, final AlgorithmParameterSpec algorithmParameterSpec, final SecureRandom secureRandom) throws InvalidAlgorithmParameterException {
        AlgInputParams algInputParams;
        // Same container choice as in ChaCha20Cipher: the chosen module when one exists, otherwise
        // the first available one.
        if (this.module != null) {
            algInputParams = this.module.newAlgInputParams();
        }
        else {
            algInputParams = ModuleSelector.firstParams(this.context, this.providers);
        }
        if (algorithmParameterSpec == null) {
            throw new InvalidAlgorithmParameterException("Algorithm parameters required.");
        }
        if (!(algorithmParameterSpec instanceof ChaCha20ParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Unsupported parameter spec: " + algorithmParameterSpec.getClass().getName());
        }
        // Any counter value in the spec is ignored, because only the nonce is copied into the
        // parameters.
        algInputParams.set("nonce", ((ChaCha20ParameterSpec)algorithmParameterSpec).getNonce());
        return algInputParams;
    }
    
    @Override
    void checkKey(final Key key) throws InvalidKeyException {
        // The test is startsWith on this cipher's name, so "ChaCha20" and "ChaCha20-Poly1305" keys
        // pass, while "AES" or a null key fails.
        if (key == null || !this.algorithm.startsWith(key.getAlgorithm())) {
            throw new InvalidKeyException("Invalid key.");
        }
    }
    
    @Override
    public AlgorithmParameters engineGetParameters() {
        try {
            final AlgorithmParameters instance = AlgorithmParameters.getInstance(this.algorithm, ProviderFactory.getProvider(this.context, this.providers));
            // Reads only the nonce back, matching what createParams stored; a missing algorithm or
            // a rejected spec makes the method return null.
            instance.init(new ChaCha20ParameterSpec((byte[])((AlgInputParams)this.cipher.getAlgorithmParams()).get("nonce")));
            return instance;
        }
        catch (NoSuchAlgorithmException | InvalidParameterSpecException ex) {
            return null;
        }
    }
    
    @Override
    protected void engineUpdateAAD(final byte[] array, final int n, final int n2) {
        // The array, offset and length go to the cipher unchanged, so any calls needed around the
        // AAD are handled by the underlying cipher.
        this.cipher.updateAAD(array, n, n2);
    }
}
