/*
 * Configures a ChaCha20 stream cipher from a ChaCha20ParameterSpec and rebuilds that spec from the
 * live cipher on request. createParams takes the nonce and an optional initial counter from the
 * spec and stores them under the keys "nonce" and "counter" in an AlgInputParams container.
 * engineGetParameters reads the same two keys back from the cipher's current parameters. The
 * module, cipher, context and providers it uses are the ones set up by the CipherBase constructor.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.provider.ChaCha20ParameterSpec;
import com.rsa.jsafe.provider.ProviderFactory;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;

public class ChaCha20Cipher extends CipherBase
{
    public ChaCha20Cipher(final SecurityContext securityContext, final List list) {
        super("ChaCha20", securityContext, list);
    }
    
    @Override
    AlgInputParams createParams(final Key key, final AlgorithmParameterSpec algorithmParameterSpec, final SecureRandom secureRandom) throws InvalidAlgorithmParameterException {
        AlgInputParams algInputParams;
        // The container comes from the module chosen at construction; when no module was chosen,
        // the first module's container for this context and provider list is used.
        if (this.module != null) {
            algInputParams = this.module.newAlgInputParams();
        }
        else {
            algInputParams = ModuleSelector.firstParams(this.context, this.providers);
        }
        // A null or foreign spec is rejected here, after the container has been obtained, so
        // ChaCha20 can never start without a nonce.
        if (algorithmParameterSpec == null) {
            throw new InvalidAlgorithmParameterException("Algorithm parameters required.");
        }
        if (!(algorithmParameterSpec instanceof ChaCha20ParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Unsupported parameter spec: " + algorithmParameterSpec.getClass().getName());
        }
        final ChaCha20ParameterSpec chaChaSpec = (ChaCha20ParameterSpec)algorithmParameterSpec;
        final int counterValue = chaChaSpec.getCounterValue();
        final byte[] nonce = chaChaSpec.getNonce();
        // A negative counter value means no initial counter was given.
        if (counterValue > -1) {
            algInputParams.set("counter", counterValue);
        }
        // The nonce is set on every call; only the counter is optional.
        algInputParams.set("nonce", nonce);
        return algInputParams;
    }
    
    @Override
    public AlgorithmParameters engineGetParameters() {
        try {
            // Uses the same provider list as the cipher, so the parameters object matches the
            // engine that produced the values.
            final AlgorithmParameters instance = AlgorithmParameters.getInstance(this.algorithm, ProviderFactory.getProvider(this.context, this.providers));
            final AlgInputParams algInputParams = (AlgInputParams)this.cipher.getAlgorithmParams();
            int n = -1;
            // If "counter" was never set and get returns null, unboxing the null Integer throws
            // NullPointerException, which is swallowed so that n stays -1.
            try {
                n = (Integer)algInputParams.get("counter");
            }
            catch (NullPointerException ex) {}
            final byte[] nonce = (byte[])algInputParams.get("nonce");
            ChaCha20ParameterSpec init;
            // Mirrors createParams: a counter of 0 or more gives the two-argument spec, otherwise
            // the spec is built from the nonce alone.
            if (n > -1) {
                init = new ChaCha20ParameterSpec(n, nonce);
            }
            else {
                init = new ChaCha20ParameterSpec(nonce);
            }
            instance.init(init);
            return instance;
        }
        catch (NoSuchAlgorithmException | InvalidParameterSpecException ex2) {
            return null;
        }
    }
}
