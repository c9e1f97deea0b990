// Part of the stand-in for the separately shipped Java crypto module (JCM 6.25): DSA ("DSA", "PQG") and DH domain
// parameter generation, done by the JDK's AlgorithmParameterGenerator from "primeLen" and "subprimeLen". Verifying
// given parameters (initVerify) has no JDK counterpart.
package com.rsa.crypto.jcm;

import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecureRandom;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.DSAGenParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.util.Locale;
import javax.crypto.spec.DHParameterSpec;

/**
 * Generates DSA or DH domain parameters by handing primeLen (default 2048) to the JDK's generator,
 * plus subprimeLen for DSA when it is positive. The result is wrapped in JcmParams objects with a
 * null seed and counter 0. A null module random falls back to a new JDK SecureRandom. initVerify
 * and verify always throw.
 */
final class JcmParamGenerator implements AlgParamGenerator {
    private final boolean dh;
    private final AlgorithmParameterGenerator jdk;

    JcmParamGenerator(String alg) {
        String a = alg.toUpperCase(Locale.ROOT);
        if (!a.equals("DSA") && !a.equals("PQG") && !a.equals("DH"))
            throw new NoSuchAlgorithmException("Parameter generator not supported: " + alg);
        dh = a.equals("DH");
        try {
            jdk = AlgorithmParameterGenerator.getInstance(dh ? "DiffieHellman" : "DSA");
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new NoSuchAlgorithmException("Parameter generator not supported: " + alg);
        }
    }

    public void initGen(AlgorithmParams params, SecureRandom random) {
        java.security.SecureRandom r = JcmJdk.jdkRandom(random);
        if (r == null)
            r = new java.security.SecureRandom();
        int primeLen = JcmAlgInputParams.getInt(params, "primeLen", 2048);
        int subprimeLen = JcmAlgInputParams.getInt(params, "subprimeLen", 0);
        try {
            if (!dh && subprimeLen > 0)
                jdk.init(new DSAGenParameterSpec(primeLen, subprimeLen), r);
            else
                jdk.init(primeLen, r);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new InvalidAlgorithmParameterException(e.getMessage());
        }
    }

    public AlgorithmParams generate() {
        AlgorithmParameters ap = jdk.generateParameters();
        try {
            if (dh) {
                DHParameterSpec s = ap.getParameterSpec(DHParameterSpec.class);
                return new JcmParams.DH(s.getP(), s.getG(), null, null, 0, s.getL());
            }
            DSAParameterSpec s = ap.getParameterSpec(DSAParameterSpec.class);
            return new JcmParams.DSA(s.getP(), s.getQ(), s.getG(), null, 0, null);
        } catch (GeneralSecurityException e) {
            throw new InvalidAlgorithmParameterException(e.getMessage());
        }
    }

    public void initVerify(AlgorithmParams params, SecureRandom random) {
        throw new NoSuchAlgorithmException("Parameter verification not supported");
    }

    public boolean verify() {
        throw new NoSuchAlgorithmException("Parameter verification not supported");
    }
}
