/*
 * Guards RSA key pair generation that runs on a PKCS11 crypto module. initialize either closes the
 * session of the current module or opens a module from the spec's session settings and builds its
 * generator. It then hands key parameters to RsaKeyPairGenerator. Key generation is refused until
 * initialization has happened.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.ncm.Pkcs11CryptoModule;
import com.rsa.jsafe.provider.PKCS11CloseSessionParameterSpec;
import com.rsa.jsafe.provider.PKCS11KeyGenSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

public class Pkcs11RsaKeyPairGenerator extends RsaKeyPairGenerator
{
    private static final String NOT_INITIALIZED_MESSAGE = "PKCS11 is not initialized"; //$NON-NLS-1$

    public Pkcs11RsaKeyPairGenerator(SecurityContext context, List attributes)
    {
        // Passes no module, so this.module stays unset until initialize is called with a
        // PKCS11KeyGenSpec.
        super(context, null, null);
    }

    @Override
    public KeyPair generateKeyPair() {
        // RsaKeyPairGenerator falls back to a 2048-bit default when uninitialized. Here initialize
        // must be called first, because a module and session have to be opened before anything can
        // be generated.
        if(!initialized)
            throw new SecurityException(NOT_INITIALIZED_MESSAGE);
        return super.generateKeyPair();
	}

	@Override
    public void initialize(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
        if(spec instanceof PKCS11CloseSessionParameterSpec) {
            // Unwraps an ObservedCryptoModule so the close request reaches the underlying PKCS11
            // module; any other module type is left untouched.
            CryptoModule ncm = module instanceof ObservedCryptoModule ? ((ObservedCryptoModule) module).getDelegate() : module;
            if(ncm instanceof Pkcs11CryptoModule)
                ((Pkcs11CryptoModule) ncm).closeSession();
            // A close-session request only closes the session and returns; no generator or
            // parameters are touched.
            return;
        }
        if(!(spec instanceof PKCS11KeyGenSpec))
            throw new InvalidAlgorithmParameterException("Parameters not valid for key generation algorithm."); //$NON-NLS-1$

        PKCS11KeyGenSpec keyGenSpec = (PKCS11KeyGenSpec) spec;
        // The module must be opened before the generator is created and before super.initialize.
        // The parent's buildParams calls module.newAlgInputParams and reads the module's device
        // type.
        this.module = PKCS11Keys.openModule(provider, keyGenSpec.getSessionSpec());
        this.generator = module.newKeyPairGenerator(getAlgorithm());

        AlgorithmParameterSpec param = keyGenSpec.getKeySpec();
        int keySize = keyGenSpec.getKeySize();
        AlgorithmParameterSpec spec2;
        // With a key spec the parameters come from the spec and attributes; with no key spec and
        // no attributes only the key size is used.
        if(param!=null)
            spec2 = PKCS11Keys.keyGenParamsFromSpec(param, keyGenSpec.getPrivateKeyAttributes(), keyGenSpec.getPublicKeyAttributes());
        else {
            // Either attribute list alone is enough to take the attribute path; the other list may
            // be null.
            if(keyGenSpec.getPrivateKeyAttributes()!=null || keyGenSpec.getPublicKeyAttributes()!=null)
                spec2 = PKCS11Keys.keyGenParams(keySize, keyGenSpec.getPrivateKeyAttributes(), keyGenSpec.getPublicKeyAttributes());
            else {
                super.initialize(keySize, random);
                return;
            }
        }
        super.initialize(spec2, random);
	}
}
