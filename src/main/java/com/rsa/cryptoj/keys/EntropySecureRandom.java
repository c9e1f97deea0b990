/*
 * SecureRandom whose every byte is drawn from the given EntropySource via EntropySpi.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.EntropySource;

import java.security.SecureRandom;

class EntropySecureRandom extends SecureRandom {

    EntropySecureRandom(EntropySource entropySource) {
        super(new EntropySpi(entropySource), null);
    }
}
