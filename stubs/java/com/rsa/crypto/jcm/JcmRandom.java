// Part of the stand-in for the separately shipped Java crypto module (JCM 6.25): random generators. The DRBG names
// (CTRDRBG, HMACDRBG, HASHDRBG, with an optional strength such as CTRDRBG128) are served by the JDK's DRBG at that
// strength, which uses its configured mechanism; "RNG" is the JDK's default SecureRandom.
package com.rsa.crypto.jcm;

import com.rsa.crypto.EntropySource;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecureRandom;

import java.security.DrbgParameters;
import java.security.GeneralSecurityException;
import java.util.Locale;

final class JcmRandom implements SecureRandom {
    private final String alg;
    private final JcmModuleConfig config;
    final java.security.SecureRandom jdk;

    JcmRandom(String alg, JcmModuleConfig config) {
        this.alg = alg;
        this.config = config;
        String a = alg.toUpperCase(Locale.ROOT);
        if (a.equals("RNG")) {
            jdk = new java.security.SecureRandom();
        } else if (a.startsWith("CTRDRBG") || a.startsWith("HMACDRBG") || a.startsWith("HASHDRBG")) {
            String bits = a.substring(a.indexOf("DRBG") + 4);
            int strength = bits.isEmpty() ? 128 : Integer.parseInt(bits);
            try {
                jdk = java.security.SecureRandom.getInstance("DRBG",
                        DrbgParameters.instantiation(strength, DrbgParameters.Capability.RESEED_ONLY, null));
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                throw new NoSuchAlgorithmException("Random not supported: " + alg);
            }
            EntropySource entropy = config.getEntropySource();
            if (entropy != null) {
                jdk.setSeed(entropy.generateSeed(strength / 8));
            }
        } else {
            throw new NoSuchAlgorithmException("Random not supported: " + alg);
        }
    }

    public void nextBytes(byte[] bytes) {
        jdk.nextBytes(bytes);
    }

    public SecureRandom newInstance() {
        return new JcmRandom(alg, config);
    }
}
