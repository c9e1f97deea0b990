// Part of the stand-in for the separately shipped Java crypto module (JCM 6.25): RSA, DSA, DH and EC key pair
// generation, done by the JDK's KeyPairGenerator. Parameters: "keyBits" and "pubExp" (RSA), domain parameters given
// directly or as "domainParams", or "primeLen" (DSA, DH).
package com.rsa.crypto.jcm;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.KeyPair;
import com.rsa.crypto.KeyPairGenerator;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecureRandom;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Locale;

final class JcmKeyPairGenerator extends JcmObject implements KeyPairGenerator {
    private final CryptoModule module;
    private final String jdkAlg;
    private java.security.KeyPairGenerator jdk;
    private boolean initialized;

    JcmKeyPairGenerator(CryptoModule module, String alg) {
        this.module = module;
        String a = alg.toUpperCase(Locale.ROOT);
        if (!a.equals("RSA") && !a.equals("DSA") && !a.equals("DH") && !a.equals("EC"))
            throw new NoSuchAlgorithmException("Key pair generator not supported: " + alg);
        jdkAlg = a;
        try {
            jdk = java.security.KeyPairGenerator.getInstance(jdkAlg);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new NoSuchAlgorithmException("Key pair generator not supported: " + alg);
        }
    }

    public void initialize(AlgorithmParams params, SecureRandom random) {
        java.security.SecureRandom r = JcmJdk.jdkRandom(random);
        if (r == null)
            r = new java.security.SecureRandom();
        Object domain = params instanceof PQGParams || params instanceof ECParams ? params
                : JcmAlgInputParams.get(params, "domainParams");
        try {
            if (jdkAlg.equals("RSA")) {
                byte[] e = (byte[]) JcmAlgInputParams.get(params, "pubExp");
                jdk.initialize(new RSAKeyGenParameterSpec(JcmAlgInputParams.getInt(params, "keyBits", 2048),
                        e == null ? RSAKeyGenParameterSpec.F4 : new BigInteger(1, e)), r);
            } else if (jdkAlg.equals("EC")) {
                if (!(domain instanceof ECParams))
                    throw new InvalidAlgorithmParameterException("EC domain parameters are needed");
                jdk.initialize(JcmJdk.ecSpec((ECParams) domain), r);
            } else if (domain instanceof PQGParams) {
                jdk.initialize(jdkAlg.equals("DH") ? JcmJdk.dhSpec((PQGParams) domain) : JcmJdk.dsaSpec((PQGParams) domain), r);
            } else {
                jdk.initialize(JcmAlgInputParams.getInt(params, "primeLen", 2048), r);
            }
        } catch (GeneralSecurityException | java.security.InvalidParameterException e) {
            throw new InvalidAlgorithmParameterException(e.getMessage());
        }
        initialized = true;
    }

    public KeyPair generate() {
        if (!initialized)
            throw new CryptoException("Key pair generation not initialized.");
        java.security.KeyPair pair = jdk.generateKeyPair();
        return new JcmKeys.Pair((PublicKey) JcmJdk.fromJdkKey(module, pair.getPublic()),
                (PrivateKey) JcmJdk.fromJdkKey(module, pair.getPrivate()));
    }
}
