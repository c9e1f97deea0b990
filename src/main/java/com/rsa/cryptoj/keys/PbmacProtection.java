/*
 * Protects CMP messages with a password-based MAC. The salt, password and a fixed count of 1024
 * iterations are described in a PBMParameter AlgorithmIdentifier, and the same values drive
 * computeMac. computeMac derives a secret key from the password through the named algorithm's key
 * factory, runs the MAC over the data, and clears the key and engine afterwards. protect returns
 * that MAC, and the verify methods recompute it and compare with MessageDigest.isEqual. The key
 * factory and MAC engine are created from the owning message's config.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.cmp.CMPException;
import com.rsa.jsafe.provider.SensitiveData;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

class PbmacProtection implements ProtectionAlgorithm {

    private final CmpMessageBase owner;
    private final String algorithmName;
    private final byte[] salt;
    private final char[] password;
    /**
     * The same count goes into the AlgorithmIdentifier and into protect, verify and verifyMac;
     * only verifyMacWith takes a different count.
     */
    private final int iterationCount = 1024;

    PbmacProtection(CmpMessageBase owner, String algorithmName, byte[] salt,
            char[] password) {
        this.owner = owner;
        this.algorithmName = algorithmName;
        // The salt and password arrays are stored by reference, so any later change by the caller
        // alters every later MAC.
        this.salt = salt;
        this.password = password;
    }

    /**
     * Constructs the AlgorithmIdentifier for this protection object. Params are 'PBMParameter'.
     */
    @Override
    public Asn1Value toAlgorithmIdentifier() {
        // The one-way-function and MAC entries both carry null parameters.
        return Asn1Util.create("AlgorithmIdentifier",
                new Object[] {
                        ObjectIdentifier.PASSWORD_BASED_MAC.getValue(),
                        Asn1Util.create(
                                "PBMParameter",
                                new Object[] {
                                              salt,
                                              new Object[] { ObjectIdentifier.PBM_OWF.getValue(), null },
                                              Integer.valueOf(iterationCount),
                                              new Object[] { ObjectIdentifier.PBM_MAC.getValue(),
                                                               null }
                                }) });
    }

    @Override
    public byte[] protect(byte[] prot) {
        return computeMac(prot, salt, iterationCount);
    }

    /**
     * Computes the password-based MAC of data with the supplied saltBytes and
     * iteration count.
     */
    private byte[] computeMac(final byte[] data, final byte[] saltBytes,
            final int nrOfIterations) {

        SecretKey pbeKey = null;
        MacEngine pbeMac = null;
        byte[] result = null;
        try {
            // Salt and iteration count reach the MAC through the init parameters, while the
            // password alone goes into the key spec.
            final PBEParameterSpec paramSpec = new PBEParameterSpec(saltBytes, nrOfIterations);
            pbeMac = ServiceFactory.createMac(algorithmName, owner.config, CipherProvider.allowed);
            PBEKeySpec pbeSpec = new PBEKeySpec(password);
            pbeKey = ServiceFactory.createSecretKeyFactory(algorithmName, owner.config, CipherProvider.allowed, null).engineGenerateSecret(pbeSpec);
            pbeMac.engineInit(pbeKey, paramSpec);
            pbeMac.engineUpdate(data, 0, data.length);
            final byte[] finalBytes = pbeMac.engineDoFinal();
            result = finalBytes;
        } catch (NoSuchAlgorithmException nsaEx) {
            throw new CMPException("Invalid Mac Algorithm", nsaEx);
        } catch (Exception e) {
            throw new CMPException("Error performing Mac: ", e);
        } finally {
            // Runs on success and on failure, so the derived key and the engine state are cleared
            // either way.
            SensitiveData.clear(pbeKey);
            if (pbeMac != null) {
                pbeMac.clearSensitive();
            }
        }
        return result;
    }

    public boolean verifyMac(final byte[] toVerify, final byte[] PbmacValue) {
        // isEqual takes time that does not depend on where the two values first differ.
        return MessageDigest.isEqual(PbmacValue, computeMac(toVerify, salt, iterationCount));
    }

    public boolean verifyMacWith(final byte[] toVerify, final byte[] pbmacValue,
            final byte[] saltBytes, final int nrOfIterations) {
        // Lets a caller check a MAC computed with a salt and iteration count other than this
        // object's own, while keeping the same password and algorithm.
        return MessageDigest.isEqual(pbmacValue, computeMac(toVerify, saltBytes, nrOfIterations));
    }

    @Override
    public boolean verify(final byte[] toVerify, final byte[] macValue) {
        return MessageDigest.isEqual(macValue, computeMac(toVerify, salt, iterationCount));
    }

}
