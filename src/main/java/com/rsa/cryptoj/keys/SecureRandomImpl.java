package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.SecureRandom;

import java.security.SecureRandomSpi;
import java.util.List;

/**
 * SecureRandom SPI over module random generators. The engine methods are declared again here so
 * that DelegatingSecureRandom can call them.
 */
public abstract class SecureRandomImpl extends SecureRandomSpi {

    private static final long serialVersionUID = 1L;

    protected abstract byte[] engineGenerateSeed(int numBytes);

    protected abstract void engineNextBytes(byte[] bytes);

    /**
     * Module generators seed themselves, so seeds passed in are not used.
     */
    protected void engineSetSeed(byte[] seed) {
    }

    // Seed bytes come from the library's entropy holder.
    static byte[] entropySeed(int numBytes) {
        return SecureRandomHolder.getSecureRandom().generateSeed(numBytes);
    }

    /**
     * The default random: output from the primary generator, seeds from the secondary one.
     */
    public static final class DefaultGenerator extends SecureRandomImpl {

        private static final long serialVersionUID = 1L;

        private final SecureRandom primary;

        private final SecureRandom secondary;

        public DefaultGenerator(SecureRandom primary, SecureRandom secondary) {
            this.primary = primary;
            this.secondary = secondary;
        }

        protected byte[] engineGenerateSeed(int numBytes) {
            final byte[] seed = new byte[numBytes];
            secondary.nextBytes(seed);
            return seed;
        }

        protected void engineNextBytes(byte[] bytes) {
            primary.nextBytes(bytes);
        }
    }

    /**
     * A named module generator, such as CTRDRBG128 or HMACDRBG256. A null module means the first
     * device of the list that offers the generator.
     */
    public static final class ModuleGenerator extends SecureRandomImpl {

        private static final long serialVersionUID = 1L;

        private final SecureRandom random;

        public ModuleGenerator(String algorithm, SecurityContext context, CryptoModule module, List devices) {
            if (module != null) {
                random = module.newSecureRandom(algorithm);
            } else {
                random = ModuleSelector.getSecureRandom(algorithm, context, devices, new CryptoModule[1]);
            }
        }

        protected byte[] engineGenerateSeed(int numBytes) {
            return entropySeed(numBytes);
        }

        protected void engineNextBytes(byte[] bytes) {
            random.nextBytes(bytes);
        }
    }
}
