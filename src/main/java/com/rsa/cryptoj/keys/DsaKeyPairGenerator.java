/*
 * Produces DSA domain parameters (P, Q, G) for AbstractKeyPairGenerator from a key size or a
 * DSAParameterSpec, and leaves key generation to the base class. For a size, the FIPS size rule
 * and the 512-bit floor are applied first. A fixed set from PqgParamSets is then used when one
 * exists, and otherwise the module's "PQG" generator creates one. Specs must carry all of P, Q and
 * G, and generation specs also bring their seed and counter.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.security.spec.DSADomainParameterGenerationSpec;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.util.List;

/**
 * DSA key pair generator implementation.
 */
public class DsaKeyPairGenerator extends AbstractKeyPairGenerator {
    /**
     * Unlike the DH generator, the caller supplies the crypto module here.
     */
    public DsaKeyPairGenerator(SecurityContext sec, List algs,
                               CryptoModule m) {
        super("DSA", sec, algs, m);
    }

    /**
     * FIPS mode allows exactly 2048 or 3072 bits; 1024 and 4096 are both refused.
     */
    private boolean isValidFipsKeySize(int keysize) {
        return (keysize == 2048 || keysize == 3072);
    }

    @Override
    AlgorithmParams buildParams(int keysize, SecureRandom random) {

        if ((provider.isFipsMode()) && (!isValidFipsKeySize(keysize)))
            throw new SecurityException(
                "Invalid key size strength for FIPS. Must be 2048 or 3072.");

        // handle size restrictions
        configure(keysize, provider.isFipsMode());

        // A non-null result is used as is; null means no fixed set and leads to fresh generation.
        PQGParams params = PqgParamSets.newParams(module.getKeyBuilder(),
                                                       keysize);

        if (params != null)
            return params;

        AlgParamGenerator g1;
        try {
            // The "PQG" generator is seeded with the prime length and caller's random; unlike the
            // DH generator, the module's error message is not carried into the thrown exception.
            g1 = module.newAlgParamGenerator("PQG");

            AlgInputParams inparms = module.newAlgInputParams();
            inparms.set("primeLen", keysize);
            g1.initGen(inparms, random);
            return g1.generate();
        } catch (CryptoException e) {
            throw new InvalidParameterException("Could not generate parameters for key generation.");
        }
    }

    @Override
    AlgorithmParams buildParams(AlgorithmParameterSpec params)
        throws InvalidAlgorithmParameterException {
        // Only DSAParameterSpec and its subtypes pass; anything else, including null, throws.
        if (!(params instanceof DSAParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Parameters not valid for key generation " +
                                                         "algorithm.");
        }

        DSAParameterSpec dsaparms = (DSAParameterSpec)params;

        BigInteger p = dsaparms.getP();
        BigInteger q = dsaparms.getQ();
        BigInteger g = dsaparms.getG();

        // All three values must be present before any conversion to bytes.
        if (p == null || q == null || g == null)
            throw new InvalidAlgorithmParameterException("DSA p,q and g must be specified.");

        String hAlg = null;
        byte[] seed = null;
        int counter = 0;
        // Only generation specs supply a seed and counter, and for them the hash name is set to
        // "SHA1"; plain specs pass a null seed, counter 0 and a null hash name.
        if (params instanceof DSADomainParameterGenerationSpec) {
            DSADomainParameterGenerationSpec dsaparmsw = (DSADomainParameterGenerationSpec)params;
            seed = dsaparmsw.getSeedBytes();
            counter = dsaparmsw.getCounter();
            hAlg = "SHA1";
        }

        return module.getKeyBuilder().newDSAParams(ByteUtil.toBytes(p), ByteUtil.toBytes(q),
                                                   ByteUtil.toBytes(g), seed, counter, hAlg);
    }

    @Override
    String algorithmName() {
        return "DSA";
    }

    /**
     * Checks key size constraints.
     */
    @Override
    void configure(int keysize, boolean p3) {
        // Sizes below 512 bits are refused and the flag is ignored; buildParams(int, ...) calls
        // this itself after its FIPS check.
        if (keysize < 512)
            throw new SecurityException("Key size too small");
    }

    @Override
    void configure(AlgorithmParameterSpec aps, boolean p3) throws InvalidAlgorithmParameterException {
        // The spec and algorithm name are sent to the policy's checkDhDomainParams, the same check
        // the DH generator uses, which may throw.
        AlgorithmPolicy ap = ((ObservedCryptoModule) module).getSettings();

        AlgInputParams inparms = module.newAlgInputParams();
        inparms.set("domainParams", aps);

        inparms.set("keyAlg", getAlgorithm());
        ap.checkDhDomainParams(inparms);
    }
    
    /**
     * If the generator is not initialized, it initializes it with 2048 bits length and no explicit random source.
     */
    @Override
    public KeyPair generateKeyPair() {
        // An uninitialized generator defaults to 2048 bits with a null random source.
        if (!initialized)
            initialize(2048, null);
        return super.generateKeyPair();
    }
}
