/*
 * Wraps a device CryptoModule so that each object creation first passes through a chain. The chain
 * holds the mode's AlgorithmPolicy and, when a global event listener exists, an EventForwarder;
 * the wrapped module then builds the object. Keys go through a LoggingKeyBuilder that reports only
 * to the forwarder. RSA signatures can also be wrapped so that each signature they produce is
 * checked.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KDF;
import com.rsa.crypto.KeyAgreement;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.KeyConfirmation;
import com.rsa.crypto.KeyGenerator;
import com.rsa.crypto.KeyPairGenerator;
import com.rsa.crypto.MAC;
import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.ModuleOperations;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.Signature;
import com.rsa.crypto.SymmCipher;

public class ObservedCryptoModule implements CryptoModule {
    private final CryptoModule module;
    private final AlgorithmCheckerChain registry = new AlgorithmCheckerChain();
    private final LoggingKeyBuilder keyBuilder;
    private final AlgorithmPolicy settings;

    /**
     * The global listener is looked up only here, so a listener registered later is not seen by an
     * instance built earlier, including those cached by CryptoModuleFactory. The key builder gets
     * the forwarder but not the policy.
     */
    ObservedCryptoModule(final CryptoModule module, final AlgorithmPolicy settings) {
        this.module = module;
        this.keyBuilder = new LoggingKeyBuilder(module.getKeyBuilder());
        this.settings = settings;
        this.registry.addChecker(settings);
        if(EventListenerHolder.hasListener()) {
            EventForwarder listener = new EventForwarder(module.getDeviceType(), EventListenerHolder.getListener());
            this.registry.addChecker(listener);
            this.keyBuilder.addListener(listener);
        }
    }

    /**
     * Tests the second slash-separated token, ignoring case. For example, "SHA256/RSA/PKCS1"
     * yields "RSA" and true; an alg with no slash throws ArrayIndexOutOfBoundsException.
     */
    static boolean isRsaAlgorithm(final String alg) {
        String[] algorithmTokens = alg.split("/");
        boolean isRSA = (algorithmTokens[1].equalsIgnoreCase("RSA") ||
            algorithmTokens[1].equalsIgnoreCase("X931RSA") ||
                algorithmTokens[1].equalsIgnoreCase("RawRSA"));
        return isRSA;
    }

    public AlgorithmPolicy getSettings() {
        return this.settings;
    }

    public SecurityContext getSecurityContext() {
        // The context comes from the policy, so it reflects the mode the policy was built for.
        return this.settings.getContext();
    }

    public CryptoModule getDelegate() {
        return this.module;
    }

    public String getDeviceType() {
        return this.module.getDeviceType();
    }

    public KeyBuilder getKeyBuilder() {
        return this.keyBuilder;
    }

    /**
     * This method and newAlgInputParams go straight to the wrapped module without passing through
     * the chain.
     */
    public ModuleOperations getModuleOperations() {
        return this.module.getModuleOperations();
    }

    public AlgInputParams newAlgInputParams() {
        return this.module.newAlgInputParams();
    }

    public AlgParamGenerator newAlgParamGenerator(String alg) {
        // Each factory method notifies the chain first, so a checker that throws stops creation
        // before the wrapped module is called.
        this.registry.onParamGenerator(alg);
        return this.module.newAlgParamGenerator(alg);
    }

    //ASYMMETRIC CIPHER
    public Cipher newAsymmetricCipher(final String alg) {
        this.registry.onAsymmetricCipher(alg);
        return this.module.newAsymmetricCipher(alg);
    }

    public KDF newKDF(final String alg) {
        this.registry.onKdf(alg);
        return this.module.newKDF(alg);
    }

    public KeyAgreement newKeyAgreement(final String alg) {
        this.registry.onKeyAgreement(alg);
        return this.module.newKeyAgreement(alg);
    }

    public KeyConfirmation newKeyConfirmation(final String alg) {
        this.registry.onKeyConfirmation(alg);
        return this.module.newKeyConfirmation(alg);
    }

    public KeyGenerator newKeyGenerator(final String alg) {
        this.registry.onKeyGenerator(alg);
        return this.module.newKeyGenerator(alg);
    }

    public KeyPairGenerator newKeyPairGenerator(final String alg) {
        this.registry.onKeyPairGenerator(alg);
        return this.module.newKeyPairGenerator(alg);
    }

    public Cipher newKeyWrapCipher(final String alg) {
        this.registry.onKeyWrapCipher(alg);
        return this.module.newKeyWrapCipher(alg);
    }

    public MAC newMAC(final String alg) {
        this.registry.onMac(alg);
        return this.module.newMAC(alg);
    }

    public MessageDigest newMessageDigest(final String alg) {
        this.registry.onMessageDigest(alg);
        return this.module.newMessageDigest(alg);
    }

    public SecureRandom newSecureRandom(final String alg) {
        this.registry.onSecureRandom(alg);
        return this.module.newSecureRandom(alg);
    }

    public Signature newSignature(final String alg) {
        this.registry.onSignature(alg);
        final Signature sig = this.module.newSignature(alg);
        // The signature is wrapped only when the loader's sign check is on and the alg names RSA.
        // The verifier's keys come from the unwrapped module's key builder, so building them sends
        // no events.
        if (FipsModuleLoader.isSignCheckEnabled() && isRsaAlgorithm(alg)) {
            return new VerifyingSignature(sig, alg, this.module.getKeyBuilder());
        }
        return sig;
    }

    public SymmCipher newSymmetricCipher(final String alg) {
        this.registry.onSymmetricCipher(alg);
        return this.module.newSymmetricCipher(alg);
    }
}
