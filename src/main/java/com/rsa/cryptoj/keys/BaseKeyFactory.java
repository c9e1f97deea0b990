/*
 * Acts as the JCA key factory base for one algorithm. It turns PKCS8 and X509 encodings into
 * provider keys through KeyCodec and KeyWrapperFactory, and passes other key specs to subclass
 * methods. It also exports keys back to encoded specs and translates keys from elsewhere into its
 * own wrapper classes. The constructor fixes the shared module, key builder and algorithm name
 * that every decode step relies on. The static import helpers run separately from any factory
 * instance, turning java.security keys into module keys for a given module.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.ncm.key.PKCS11KeyBuilder;

import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

public abstract class BaseKeyFactory extends KeyFactorySpi implements Serializable {
    private static final String UNKNOWN_KEY_MSG = "Unknown key.";
    static final String INVALID_KEY_SPEC_MSG = "Invalid key spec.";
    static final String PKCS11_MISMATCH_MSG = "PKCS11 Key used with non-PKCS11 provider.";
    /**
     * Module that decodes key bytes and is handed to the key wrappers; stays null when the
     * constructor gets neither a module nor a module choice list.
     */
    CryptoModule cryptoModule;
    /**
     * Key builder of the chosen module, set together with the module and null under the same
     * condition.
     */
    protected KeyBuilder keyBuilder;
    /**
     * Algorithm name this factory serves; an encoding is accepted when its algorithm id contains
     * this name as a substring, not only when it is equal.
     */
    final String algorithm;

    /**
    *
    * Rebuilds a PKCS11 private key from its key id using the module's key builder.
    *
    * @param srcKey the key to use for the conversion
    * @param cryptoModule cryptoModule
    * @return PrivateKey the newly converted key.
    * @throws InvalidKeyException the invalid key exception
    */
   private static PrivateKey convertPrivateKey(CryptoModule cryptoModule, PrivateKey srcKey) throws InvalidKeyException {
         // PKCS11 keys can only be rebuilt by a module whose device type string equals the PKCS11
         // device name, so any other module is rejected before the casts below.
         if (!cryptoModule.getDeviceType().equals (Device.PKCS11.toString())){
             throw new InvalidKeyException(PKCS11_MISMATCH_MSG);
         }

         // An observed module wraps another module; unwrapping it makes getKeyBuilder return the
         // underlying builder, which the PKCS11KeyBuilder cast needs.
         if (cryptoModule instanceof ObservedCryptoModule) {
             cryptoModule = ((ObservedCryptoModule)cryptoModule).getDelegate();
         }

         // Only the key id and algorithm name are taken from the source key; the module's builder
         // creates the new key from that id.
         PrivateKeyImpl pkcskey = (PrivateKeyImpl) srcKey;
         PKCS11KeyBuilder KeyBuilderpkcs11 = (PKCS11KeyBuilder)cryptoModule.getKeyBuilder();

         // Any algorithm name other than "RSA" or "DSA" falls through to the EC builder method.
         if (pkcskey.getAlg().equals("RSA")){
             return KeyBuilderpkcs11.getRSAPrivateKey(pkcskey.getKeyId());
         }else if (pkcskey.getAlg().equals("DSA")){
             return KeyBuilderpkcs11.getDSAPrivateKey(pkcskey.getKeyId());
         }else{
             return KeyBuilderpkcs11.getECPrivateKey(pkcskey.getKeyId());
         }
     }
     /**
      *
      * Converts a java.security.PrivateKey into a com.rsa.crypto.PrivateKey of the given module.
      *
      * @param key The PrivateKey to convert.
      * @param algorithm The algorithm of the passed in PrivateKey.
      * @param cryptoModule The CryptoModule
      * @return PrivateKey the newly converted key.
      * @throws InvalidKeyException the invalid key exception
      */
     public static PrivateKey importPrivateKey(java.security.PrivateKey key, String algorithm, CryptoModule cryptoModule) throws InvalidKeyException{
         byte[] keyBytes = null;
         // Keys of this provider's own private key wrapper already hold a module key, so they are
         // converted directly instead of being re-encoded.
         if (key instanceof AbstractPrivateKey) {
             PrivateKey rsaKey = ((AbstractPrivateKey)key).getKey();
             // PKCS11-backed keys are rebuilt from their key id; other module keys go through
             // KeyIdCodec with the target module, and its library exception is rewrapped as the
             // JCA InvalidKeyException.
             if (rsaKey instanceof PrivateKeyImpl) {
                 return convertPrivateKey(cryptoModule, rsaKey);
             } else {
                 try {
                     return (PrivateKey)KeyIdCodec.convertKey(rsaKey,cryptoModule);
                 } catch (com.rsa.crypto.InvalidKeyException e) {
                     throw new InvalidKeyException(e);
                 }
             }
         } else {
             // Keys from other providers are handled through their encoding; the false flag is the
             // one this class uses for private key encodings.
             keyBytes = key.getEncoded();
             String algID = KeyCodec.readAlgorithmId(keyBytes, 0, false);
             // Here the id must equal the expected algorithm exactly, unlike the substring match
             // used by the instance decode methods.
             if (algID.equals(algorithm)) {
                 try {
                       return KeyCodec.decodePrivateKey(keyBytes, 0, cryptoModule);
                   } catch (InvalidAlgorithmParameterException e) {
                       throw new InvalidKeyException(e.getMessage());
                 }
             } else {
                   throw new InvalidKeyException("Invalid Private Key");
             }
         }
    }

    /**
     *
     * Rebuilds a PKCS11 public key from its key id using the module's key builder.
     *
     * @param srcKey the key to use for the conversion
     * @param cryptoModule cryptoModule
     * @return PublicKey the newly converted key.
     * @throws InvalidKeyException the invalid key exception
     */
    private static PublicKey convertPublicKey(CryptoModule cryptoModule, PublicKey srcKey) throws InvalidKeyException {
         if (!cryptoModule.getDeviceType().equals (Device.PKCS11.toString())){
             throw new InvalidKeyException(PKCS11_MISMATCH_MSG);
         }

         if (cryptoModule instanceof ObservedCryptoModule) {
             cryptoModule = ((ObservedCryptoModule)cryptoModule).getDelegate();
         }

         PublicKeyImpl pkcskey = (PublicKeyImpl) srcKey;
         PKCS11KeyBuilder KeyBuilderpkcs11 = (PKCS11KeyBuilder)cryptoModule.getKeyBuilder();

         if (pkcskey.getAlg().equals("RSA")){
             return KeyBuilderpkcs11.getRSAPublicKey(pkcskey.getKeyId());
         }else if (pkcskey.getAlg().equals("DSA")){
             return KeyBuilderpkcs11.getDSAPublicKey(pkcskey.getKeyId());
         }else{
             return KeyBuilderpkcs11.getECPublicKey(pkcskey.getKeyId());
         }
    }

    /**
     *
     * Converts a java.security.PublicKey into a com.rsa.crypto.PublicKey of the given module.
     *
     * @param key The PublicKey to convert.
     * @param algorithm The algorithm of the passed in PublicKey.
     * @param cryptoModule The CryptoModule
     * @return PublicKey the newly converted key.
     * @throws InvalidKeyException the invalid key exception
     */
    public static PublicKey importPublicKey(java.security.PublicKey key, String algorithm, CryptoModule cryptoModule) throws InvalidKeyException {
        byte[] keyBytes = null;
        // Same flow as importPrivateKey for public keys: own BaseKey wrappers convert directly,
        // and other keys are decoded from their encoding with the public key flag set.
        if (key instanceof BaseKey) {
            PublicKey rsaKey = ((BaseKey)key).getKey();
            if (rsaKey instanceof PublicKeyImpl) {
                return convertPublicKey(cryptoModule, rsaKey);
            } else {
                return (PublicKey)KeyIdCodec.convertKey(rsaKey,cryptoModule);
            }
        } else {
            keyBytes = key.getEncoded();
            String algID = KeyCodec.readAlgorithmId(keyBytes, 0, true);
            if (algID.equals(algorithm)) {
                try {
                    return KeyCodec.decodePublicKey(keyBytes, 0, cryptoModule);
                } catch (InvalidAlgorithmParameterException e) {
                    throw new InvalidKeyException(e.getMessage());
                }
            } else {
                throw new InvalidKeyException("Invalid Public Key");
            }
        }
    }

   /**
    * Instantiates a new base key factory.
    *
    * @param algName
    *           the algorithm identifier
    * @param secCtx
    *           the context for crypto module section
    */
    public BaseKeyFactory(String algName, SecurityContext secCtx, List cryptoModuleChoice, CryptoModule cryptoModule) {
        // An explicit module takes precedence over the choice list; the list is resolved to the
        // first available module under the security context.
        if (cryptoModule != null) {
            this.cryptoModule = cryptoModule;
            this.keyBuilder = this.cryptoModule.getKeyBuilder();
        } else if (cryptoModuleChoice != null) {
            this.cryptoModule = CryptoModuleFactory.getFirstAvailableModule(secCtx, cryptoModuleChoice);
            this.keyBuilder = this.cryptoModule.getKeyBuilder();
        }
        algorithm = algName;
    }

    /**
     * Decode public key.
     *
     * @param pSpec the pSpec
     * @return the public key
     * @throws InvalidKeySpecException the invalid key spec exception
     */
    java.security.PublicKey decodePublicKey(EncodedKeySpec pSpec)
    throws InvalidKeySpecException {
        byte[] keyBytes = pSpec.getEncoded();
        // The true flag reads the id as a public key encoding, matching the X509 spec that
        // engineGeneratePublic requires.
        String algID = KeyCodec.readAlgorithmId(keyBytes, 0, true);

        if(! hasAlgorithmName(algID)) {
            throw new InvalidKeySpecException("Invalid " + algorithm + " public key encoding.");
        }

        try {
            PublicKey pkey = KeyCodec.decodePublicKey(keyBytes, 0, cryptoModule);
            // The check hook runs after decoding and before wrapping, so a subclass can reject a
            // well-formed key by throwing InvalidKeySpecException.
            checkPublicKey(pkey);
            // The wrapper class is picked by the id read from the encoding, not by this factory's
            // algorithm name.
            return KeyWrapperFactory.createPublicKey(algID, pkey, cryptoModule);
        }catch (InvalidAlgorithmParameterException e)
        {
            throw new InvalidKeySpecException(e.getMessage());
        }
    }

    /**
     * Default accepts every key; subclasses override it to add their own checks on public keys.
     */
    void checkPublicKey(PublicKey key) throws InvalidKeySpecException {
        // Optional override
    }

    boolean hasAlgorithmName(String actualName) {
        // Substring match: a factory named "DH" accepts any id that contains "DH" anywhere in it.
        return actualName.contains(algorithm);
    }

    protected abstract boolean isKeyOfAlgorithm(Key key);
    abstract java.security.PublicKey generatePublic(KeySpec pSpec)
    throws InvalidKeySpecException;

   /**
    * Decode private key.
    *
    * @param pSpec
    *           the EncodedKeySpec
    * @return the java.security.PrivateKey
    * @throws InvalidKeySpecException
    *            on error
    */
    java.security.PrivateKey decodePrivateKey(EncodedKeySpec pSpec)
    throws InvalidKeySpecException {
        byte[] keyBytes = pSpec.getEncoded();
        String algID = KeyCodec.readAlgorithmId(keyBytes, 0, false);
        // Same substring rule as hasAlgorithmName but written inline, so overriding
        // hasAlgorithmName changes only public key acceptance.
        if (algID.indexOf(algorithm) < 0 ) {
            throw new InvalidKeySpecException("Invalid " + algorithm + " private key encoding.");
        }
        try {
            // No check hook runs on this path, unlike decodePublicKey.
            PrivateKey pkey = KeyCodec.decodePrivateKey(keyBytes, 0, cryptoModule);
            return KeyWrapperFactory.createPrivateKey(algID, pkey, cryptoModule);
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeySpecException(e.getMessage());
        }
    }

    abstract java.security.PrivateKey generatePrivate(KeySpec pSpec)
    throws InvalidKeySpecException;

    @Override
    public java.security.PrivateKey engineGeneratePrivate(KeySpec pSpec)
    throws InvalidKeySpecException {
        // Encoded specs must be PKCS8, so an X509 spec here is rejected instead of reaching the
        // subclass; only non-encoded specs go to generatePrivate.
        if (pSpec instanceof EncodedKeySpec) {
            if (! (pSpec instanceof PKCS8EncodedKeySpec)) {
                throw new InvalidKeySpecException("An PKCS8EncodedKeySpec is required.");
            }
            return decodePrivateKey((PKCS8EncodedKeySpec)pSpec);
        } else {
            return generatePrivate(pSpec);
        }
    }

    @Override
    public java.security.PublicKey engineGeneratePublic(KeySpec pSpec)
    throws InvalidKeySpecException {
        // Encoded specs must be X509, so a PKCS8 spec here is rejected; only non-encoded specs go
        // to generatePublic.
        if (pSpec instanceof EncodedKeySpec) {
            if (! (pSpec instanceof X509EncodedKeySpec)) {
                throw new InvalidKeySpecException("An X509EncodedKeySpec is required.");
            }
            return decodePublicKey((EncodedKeySpec)pSpec);
        } else {
            return generatePublic(pSpec);
        }
    }

    abstract KeySpec toKeySpec(Key pKey, Class pSpecType)
        throws InvalidKeySpecException;

    @Override
    public KeySpec engineGetKeySpec(Key pKey, Class pSpecType)
    throws InvalidKeySpecException {
        // The algorithm check comes first, so a key of the wrong algorithm is rejected even for
        // the two spec types handled below.
        if (! isKeyOfAlgorithm(pKey)) {
            throw new InvalidKeySpecException("Key algorithm is not correct.");
        }
        if (pSpecType == X509EncodedKeySpec.class) {
            if (! (pKey instanceof java.security.PublicKey)) {
                throw new InvalidKeySpecException(INVALID_KEY_SPEC_MSG);
            }

            //clear key bytes
            byte[] encKeyBytes = pKey.getEncoded();
            // The encoded spec constructor copies its input array, so wiping the local array
            // afterwards leaves the spec intact and clears only this extra copy of the encoding.
            X509EncodedKeySpec spec = new X509EncodedKeySpec(encKeyBytes);
            SensitiveDataWiper.clear(encKeyBytes);
            return spec;
        }

        if (pSpecType == PKCS8EncodedKeySpec.class) {
            if (! (pKey instanceof java.security.PrivateKey)) {
                throw new InvalidKeySpecException(INVALID_KEY_SPEC_MSG);
            }

            //clear key bytes
            byte[] encKeyBytes = pKey.getEncoded();
            // A private key that yields no encoding is rejected before the spec is built.
            if (encKeyBytes == null || encKeyBytes.length == 0) {
                throw new InvalidKeySpecException(INVALID_KEY_SPEC_MSG);
            }
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(encKeyBytes);
            SensitiveDataWiper.clear(encKeyBytes);
            return spec;
        }

        // Spec types other than the two encoded ones are left to the subclass.
        return toKeySpec(pKey, pSpecType);
    }

    @Override
    public Key engineTranslateKey(Key pKey) throws InvalidKeyException {
        if (! isKeyOfAlgorithm(pKey)) {
            throw new InvalidKeyException("Key does not have correct algorithm.");
        }
        try {
            if (pKey instanceof java.security.PublicKey) {
                // Own key classes are cloned; any other key of the right algorithm is re-encoded
                // and decoded with this factory's module, giving a key from KeyWrapperFactory.
                if(pKey instanceof BaseKey) {
                    return (Key)((BaseKey) pKey).clone();
                }
                X509EncodedKeySpec spec = new X509EncodedKeySpec(pKey.getEncoded());
                return decodePublicKey(spec);
            } else if (pKey instanceof java.security.PrivateKey) {
                if(pKey instanceof AbstractPrivateKey) {
                    return (Key)((AbstractPrivateKey) pKey).clone();
                }
                PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(pKey.getEncoded());
                return decodePrivateKey(spec);
            } else {
                throw new InvalidKeyException(UNKNOWN_KEY_MSG);
            }
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException(UNKNOWN_KEY_MSG);
        } catch (CloneNotSupportedException e){
            throw new InvalidKeyException(UNKNOWN_KEY_MSG);
        }
    }
}
