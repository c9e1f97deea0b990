/*
 * Converts between DSA key specs and key objects. DSAPublicKeySpec and DSAPrivateKeySpec values
 * become byte arrays, which keyBuilder turns into PQG params and then a key. PKCS11KeySpec and
 * PKCS11EncodedKeySpec go to PKCS11Keys.decodeKey with the factory's crypto module. Either way the
 * result is wrapped by KeyWrapperFactory. toKeySpec copies x or y with p, q and g out of JCA DSA
 * keys. For a PKCS11Key it produces either its manufacturer id and key id, or its encoding,
 * depending on the requested class.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.jsafe.provider.PKCS11EncodedKeySpec;
import com.rsa.jsafe.provider.PKCS11Key;
import com.rsa.jsafe.provider.PKCS11KeySpec;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

public class DsaKeyFactory extends BaseKeyFactory {

   public DsaKeyFactory(SecurityContext context,
         List acceptedProviders, CryptoModule cryptoModule) {
      // The crypto module given here is the one PKCS #11 specs are decoded against and keys are
      // wrapped with.
      super("DSA", context, acceptedProviders, cryptoModule);
   }

   @Override
   PublicKey generatePublic(KeySpec keySpec) throws InvalidKeySpecException {
      com.rsa.crypto.PublicKey dsaPublicKey;

      if (keySpec instanceof DSAPublicKeySpec) {
         // Only the plain-spec branch catches NullPointerException, turning a null p, q, g or y
         // into InvalidKeySpecException.
         try {
            DSAPublicKeySpec spec = (DSAPublicKeySpec) keySpec;
            // newPQGParams takes its arguments in p, q, g order, unlike the DSAPublicKeySpec
            // constructor, which takes y, p, q, g.
            com.rsa.crypto.PQGParams params = 
                  keyBuilder.newPQGParams(ByteUtil.toBytes(spec.getP()), 
                        ByteUtil.toBytes(spec.getQ()), ByteUtil.toBytes(spec.getG()));
            dsaPublicKey = keyBuilder.newDSAPublicKey(ByteUtil.toBytes(spec.getY()),
                  params);
         } catch (NullPointerException npe) {
            throw new InvalidKeySpecException("Invalid key spec.");
         }
      } else if (keySpec instanceof PKCS11EncodedKeySpec ||
            keySpec instanceof PKCS11KeySpec) {
         // Decodes as the public class with KeyIdCodec.TYPE_SECONDARY. The result is cast to the
         // provider public key type. Exceptions from decodeKey are not caught here.
         dsaPublicKey = (com.rsa.crypto.PublicKey)PKCS11Keys.decodeKey(
               cryptoModule, keySpec, KeyIdCodec.CLASS_PUBLIC, 
               KeyIdCodec.TYPE_SECONDARY);
      } else {
         throw new InvalidKeySpecException("Invalid key spec.");
      }
      return KeyWrapperFactory.createPublicKey(algorithm, dsaPublicKey, 
            cryptoModule);
   }
   
   @Override
   KeySpec toKeySpec(Key key, @SuppressWarnings("rawtypes") Class keySpecType)
         throws InvalidKeySpecException {
      KeySpec spec = null;

      // A branch is taken only when the key type matches and the requested class is exactly the
      // spec class.
      if (key instanceof DSAPrivateKey && keySpecType == DSAPrivateKeySpec.class) {
         DSAPrivateKey dsaPrivateKey = (DSAPrivateKey) key;
         spec = new DSAPrivateKeySpec(dsaPrivateKey.getX(), 
               dsaPrivateKey.getParams().getP(), dsaPrivateKey.getParams().getQ(), 
               dsaPrivateKey.getParams().getG());
      } else if (key instanceof java.security.interfaces.DSAPublicKey && keySpecType == DSAPublicKeySpec.class) {
         DSAPublicKey dsaPublicKey = (DSAPublicKey) key;
         spec = new DSAPublicKeySpec(dsaPublicKey.getY(), 
               dsaPublicKey.getParams().getP(), dsaPublicKey.getParams().getQ(), 
               dsaPublicKey.getParams().getG());
      } else if (key instanceof PKCS11Key) {
         PKCS11Key pkcs11Key = (PKCS11Key)key;
         if (keySpecType == PKCS11KeySpec.class) {
            spec = new PKCS11KeySpec(pkcs11Key.getManufacturerId(), 
                  pkcs11Key.getKeyId());
         } else if (keySpecType == PKCS11EncodedKeySpec.class) {
            spec = new PKCS11EncodedKeySpec(pkcs11Key.getEncoded());
         } else {
            // A PKCS11Key asked for a spec class other than the two PKCS #11 ones is refused.
            throw new InvalidKeySpecException("Invalid key spec.");
         }
      } else {
         throw new InvalidKeySpecException("Invalid key spec.");
      }
      return spec;
   }

   @Override
   protected boolean isKeyOfAlgorithm(Key key) {
      boolean isKeyOfAlgorithm = false;
      if (key == null) {
         return isKeyOfAlgorithm;
      }
      // Only the exact, case-sensitive name "DSA" matches. A null key returns false above.
      if (key.getAlgorithm().equals("DSA")) {
         isKeyOfAlgorithm = true;
      }
      return isKeyOfAlgorithm;
   }

   @Override
   PrivateKey generatePrivate(KeySpec keySpec) throws InvalidKeySpecException {
      com.rsa.crypto.PrivateKey dsaPrivateKey;
      if (keySpec instanceof DSAPrivateKeySpec) {
         try {
            DSAPrivateKeySpec spec = (DSAPrivateKeySpec) keySpec;
            com.rsa.crypto.PQGParams params = 
                  keyBuilder.newPQGParams(ByteUtil.toBytes(spec.getP()), 
                        ByteUtil.toBytes(spec.getQ()), ByteUtil.toBytes(spec.getG()));
            // This mirrors generatePublic, with x in place of y and the same p, q, g order.
            dsaPrivateKey = keyBuilder.newDSAPrivateKey(
                  ByteUtil.toBytes(spec.getX()), params);
         } catch (NullPointerException npe) {
            throw new InvalidKeySpecException("Invalid key spec.");
         }
      } else if (keySpec instanceof PKCS11EncodedKeySpec ||
            keySpec instanceof PKCS11KeySpec) {
         // The private decode differs from the public one only in KeyIdCodec.CLASS_PRIVATE.
         dsaPrivateKey = (com.rsa.crypto.PrivateKey)PKCS11Keys.decodeKey(
               cryptoModule, keySpec, KeyIdCodec.CLASS_PRIVATE, 
               KeyIdCodec.TYPE_SECONDARY);
      } else {
         throw new InvalidKeySpecException("Invalid key spec.");
      }
      return KeyWrapperFactory.createPrivateKey(algorithm, dsaPrivateKey, 
            cryptoModule);
   }
}
