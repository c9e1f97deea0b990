/*
 * Adapts the module's named key-wrap cipher to the JCE cipher contract. The constructor picks that
 * cipher through ModuleSelector and records the module it came from, and BaseCipherSpi then drives
 * it. Every parameter route is closed: a spec or an AlgorithmParameters object is rejected, so
 * createParams hands on null whenever it returns. The mode and padding setters accept only an
 * empty name, ECB or a padding name starting with nopad.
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

/**
 * AES key wrap (AESKeyWrapRFC3394, AESKeyWrapRFC5649): the module's key-wrap cipher of that name
 * under an AES key. It takes no parameters, no feedback mode and no padding; wrap and encrypt run
 * it forward, unwrap and decrypt backward.
 */
public class KeyWrapCipher extends BaseCipherSpi
{
    private final String wrapName;

    public KeyWrapCipher(final String wrapName, final SecurityContext securityContext, final List list) {
        super("AES", securityContext, list, null);
        this.wrapName = wrapName;
        // The one-element array receives the module the cipher was taken from.
        final CryptoModule[] array = { null };
        // The module must be read from array[0] after this call, which fills it as a side output.
        this.cipher = ModuleSelector.getKeyWrapCipher(wrapName, this.context, this.providers, array);
        this.module = array[0];
    }

    @Override
    AlgInputParams createParams(final Key key, final AlgorithmParameterSpec algorithmParameterSpec, final SecureRandom secureRandom) throws InvalidAlgorithmParameterException {
        if (algorithmParameterSpec != null) {
            // The message carries the rejected spec's class name, so a caller sees which spec type
            // was refused.
            throw new InvalidAlgorithmParameterException(UNSUPPORTED_SPEC_MESSAGE + algorithmParameterSpec.getClass().getName());
        }
        return null;
    }

    @Override
    String getCipherName() {
        return this.wrapName;
    }

    @Override
    public int engineGetBlockSize() {
        // The AES block size.
        return 16;
    }

    @Override
    public void engineInit(final int n, final Key key, final AlgorithmParameters algorithmParameters, final java.security.SecureRandom secureRandom) throws InvalidAlgorithmParameterException, InvalidKeyException {
        if (algorithmParameters != null) {
            throw new InvalidAlgorithmParameterException(INVALID_PARAMS_MESSAGE);
        }
        // Falls through to the spec overload with a null spec, which createParams accepts.
        this.engineInit(n, key, (AlgorithmParameterSpec)null, secureRandom);
    }

    @Override
    public void engineSetMode(final String s) throws NoSuchAlgorithmException {
        // The check ignores case, so "ecb" passes, while CBC or any other mode name throws.
        if (s.length() != 0 && !s.equalsIgnoreCase("ECB")) {
            throw new NoSuchAlgorithmException("Key wrap ciphers do not support feedback modes.");
        }
    }

    @Override
    public void engineSetPadding(final String s) throws NoSuchPaddingException {
        // Lowercasing and a prefix match let NoPadding and NOPAD through, while PKCS5Padding is
        // refused.
        if (s.length() != 0 && !s.toLowerCase().startsWith("nopad")) {
            throw new NoSuchPaddingException("Key wrap ciphers do not support padding.");
        }
    }
}
