/*
 * Shared base for stream ciphers that are looked up by algorithm name. The constructor asks
 * ModuleSelector for a symmetric cipher named by getCipherName() and also receives the module that
 * supplied it, which subclasses use when building parameters. The base reports block size 0,
 * accepts no feedback mode, and allows padding only when none is asked for. Its createParams
 * returns null, so a subclass with no override, such as RC4, runs without algorithm parameters.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.SecureRandom;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

public abstract class CipherBase extends BaseCipherSpi
{
    public CipherBase(final String s, final SecurityContext securityContext, final List list) {
        super(s, securityContext, list, null);
        // One-element array used as an out-parameter: getSymmetricCipher writes the chosen module
        // into slot 0, and the next line copies it out.
        final CryptoModule[] array = { null };
        this.cipher = ModuleSelector.getSymmetricCipher(this.getCipherName(), this.context, this.providers, array);
        this.module = array[0];
    }
    
    @Override
    AlgInputParams createParams(final Key key, final AlgorithmParameterSpec algorithmParameterSpec, final SecureRandom secureRandom) throws InvalidAlgorithmParameterException {
        // Subclasses that need a nonce or similar input override this.
        return null;
    }
    
    @Override
    String getCipherName() {
        return this.algorithm;
    }
    
    @Override
    public int engineGetBlockSize() {
        // Stream ciphers have no block, so 0 is reported.
        return 0;
    }
    
    @Override
    public void engineInit(final int n, final Key key, final AlgorithmParameters algorithmParameters, final java.security.SecureRandom secureRandom) throws InvalidAlgorithmParameterException, InvalidKeyException {
        // The AlgorithmParameters object is dropped, and initialization goes ahead as if no
        // parameter spec had been passed.
        this.engineInit(n, key, (AlgorithmParameterSpec)null, secureRandom);
    }
    
    @Override
    public void engineSetMode(final String s) throws NoSuchAlgorithmException {
        // Only the empty mode string is accepted; any named mode, even "ECB", is rejected.
        if (s.length() != 0) {
            throw new NoSuchAlgorithmException("Stream ciphers do not support any feedback modes.");
        }
    }
    
    @Override
    public void engineSetPadding(final String s) throws NoSuchPaddingException {
        // The check ignores case and only looks at the start, so "" and "NoPadding" pass, while
        // "PKCS5Padding" is rejected.
        if (s.length() != 0 && !s.toLowerCase().startsWith("nopad")) {
            throw new NoSuchPaddingException("Stream ciphers do not support any padding.");
        }
    }
}
