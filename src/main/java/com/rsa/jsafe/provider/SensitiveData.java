package com.rsa.jsafe.provider;

import com.rsa.cryptoj.keys.Clearable;
import com.rsa.cryptoj.keys.SensitiveDataWiper;

import java.security.SecureRandom;

import javax.crypto.SecretKey;

/**
 * Wipes sensitive data: byte arrays, and the keys and random objects of this provider.
 */
public final class SensitiveData {

    private SensitiveData() {
    }

    public static void clear(byte[] data) {
        SensitiveDataWiper.clear(data);
    }

    /**
     * Wipes a key of this provider; other keys are left as they are.
     */
    public static void clear(SecretKey key) {
        // instanceof is false for null, so a null key is ignored.
        if (key instanceof Clearable) {
            ((Clearable) key).clear();
        }
    }

    /**
     * Wipes the state of a random object of this provider; other random objects are left as they
     * are.
     */
    public static void clear(SecureRandom random) {
        // The crypto SensitiveData interface is tried first, so an object that has both is cleared
        // only through clearSensitiveData. Null matches neither and is ignored.
        if (random instanceof com.rsa.crypto.SensitiveData) {
            ((com.rsa.crypto.SensitiveData) random).clearSensitiveData();
        } else if (random instanceof Clearable) {
            ((Clearable) random).clear();
        }
    }
}
