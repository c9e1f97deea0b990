package com.rsa.jsafe;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.cryptoj.keys.CryptoModuleFactory;
import com.rsa.cryptoj.keys.Device;
import com.rsa.cryptoj.keys.FipsContextHolder;
import com.rsa.cryptoj.keys.ModuleException;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * A {@code java.security.SecureRandom} whose bytes come from a random generator of a crypto
 * module, such as "CTRDRBG" on the "Java" device.
 */
@Deprecated
public final class JSAFE_SecureRandom extends SecureRandom {

    /**
     * Transient, so a serialized copy of this object is read back with null here.
     */
    private final transient com.rsa.crypto.SecureRandom cryptoRandom;

    private JSAFE_SecureRandom(com.rsa.crypto.SecureRandom cryptoRandom) {
        // The module generator is handed to the SPI here because super must run before the field
        // can be set. No provider is given, so getProvider returns null.
        super(new ModuleRandomSpi(cryptoRandom), null);
        this.cryptoRandom = cryptoRandom;
    }

    /**
     * Returns the generator of the given algorithm from the first device in the list that has it.
     */
    @Deprecated
    public static JSAFE_SecureRandom getInstance(String algorithm, String devices)
        throws NoSuchAlgorithmException {
        // Devices are tried in list order. The first one that both yields a module and makes the
        // generator wins.
        for (Device device : JSAFE_Object.parseDevices(devices)) {
            try {
                CryptoModule module = CryptoModuleFactory.getModule(FipsContextHolder.getContext(), device);
                return new JSAFE_SecureRandom(module.newSecureRandom(algorithm));
            } catch (ModuleException e) {
                // try the next device
            } catch (CryptoException e) {
                // try the next device
            }
        }
        // Reached when the list is empty or every device failed. The exception of each failed
        // device is dropped, not chained.
        throw new NoSuchAlgorithmException(
            "A JSAFE_SecureRandom object of " + algorithm + " is not available on any of the devices. (" + devices + ")");
    }

    /**
     * The module generator behind this object.
     */
    com.rsa.crypto.SecureRandom getCryptoRandom() {
        return cryptoRandom;
    }

    /**
     * Hands the JCA calls to the module generator. The module generator seeds itself, so a
     * supplied seed has nothing to add to.
     */
    private static final class ModuleRandomSpi extends SecureRandomSpi {
        private final com.rsa.crypto.SecureRandom random;

        ModuleRandomSpi(com.rsa.crypto.SecureRandom random) {
            this.random = random;
        }

        /**
         * A supplied seed is dropped, so calling setSeed never changes the bytes produced.
         */
        protected void engineSetSeed(byte[] seed) {
        }

        protected void engineNextBytes(byte[] bytes) {
            random.nextBytes(bytes);
        }

        /**
         * The seed comes from the same module generator as nextBytes, not from a separate source.
         * A numBytes of 0 gives an empty array.
         */
        protected byte[] engineGenerateSeed(int numBytes) {
            byte[] seed = new byte[numBytes];
            random.nextBytes(seed);
            return seed;
        }
    }
}
