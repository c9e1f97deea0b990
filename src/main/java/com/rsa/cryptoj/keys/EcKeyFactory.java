/*
 * Converts between elliptic-curve key specs and key objects, and turns JCA curve descriptions into
 * provider ECParams. toEcParamsFromSpec sends an ECParameterSpec over a prime or binary field to
 * the matching newECParams overload, carrying the seeds and digest names. toEcParamsFromGenSpec
 * resolves a named curve through CurveNames. generatePublic and generatePrivate build keys from
 * ECPublicKeySpec or ECPrivateKeySpec through these params, or decode PKCS #11 specs through
 * PKCS11Keys, then wrap the key with KeyWrapperFactory. Public keys built from a point go through
 * checkPublicKey first. toKeySpec only turns JCA EC keys back into JCA specs.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.jsafe.provider.ECExtendedParameterSpec;
import com.rsa.jsafe.provider.PKCS11EncodedKeySpec;
import com.rsa.jsafe.provider.PKCS11KeySpec;

import java.math.BigInteger;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

public class EcKeyFactory extends BaseKeyFactory {

   // Generator verification types passed to newECParams
   public static final byte GENERATOR_NOT_VERIFIABLE = 1;
   public static final byte GENERATOR_VERIFIABLE = 2;
   public static final byte GENERATOR_SEED_ONLY = 3;
   public static final byte POINT_FORM_UNCOMPRESSED = 4;
   public static final byte POINT_FORM_DEFAULT = 1;

   /**
    * Dotted identifiers that isKeyOfAlgorithm accepts besides "EC", compared ignoring case.
    */
   private static final String EC_OID = "1.2.840.10045.2.1";
   private static final String ECDH_OID = "1.3.132.1.12";
   
   public EcKeyFactory(SecurityContext context,
         List acceptedProviders) {
      // This constructor leaves the crypto module null. PKCS #11 decoding and key wrapping then
      // receive that null.
      super("EC", context, acceptedProviders, null);
   }

   public EcKeyFactory(SecurityContext context,
         List acceptedProviders, CryptoModule cryptoModule) {
      super("EC", context, acceptedProviders, cryptoModule);
   }

   public static com.rsa.crypto.ECParams toEcParamsFromGenSpec(
         ECGenParameterSpec spec, CryptoModule cryptoModule) {
      com.rsa.crypto.ECParams ecParams = null;
      // Returns null when CurveNames gives no name. Otherwise cryptoModule must be non-null, since
      // its key builder makes the params from the looked-up name.
      String curveName = CurveNames.lookup(spec.getName());
      if (curveName != null) {
         ecParams = cryptoModule.getKeyBuilder().newECParams(curveName);
      }
      return ecParams;
   }
   
   public static com.rsa.crypto.ECParams toEcParamsFromSpec(ECParameterSpec spec,
         com.rsa.crypto.KeyBuilder keyBuilder) {
      EllipticCurve curve = spec.getCurve();
      String curveDigest = null;
      byte[] generatorSeed = null;
      String generatorDigest = null;
      // Worked cases for an ECExtendedParameterSpec: with both a generator seed and a curve seed,
      // the type is GENERATOR_VERIFIABLE (2); with only a generator seed, it is
      // GENERATOR_SEED_ONLY (3); with no generator seed, it stays GENERATOR_NOT_VERIFIABLE (1).
      int generatorType = GENERATOR_NOT_VERIFIABLE;
      if (spec instanceof ECExtendedParameterSpec) {
         ECExtendedParameterSpec extSpec = (ECExtendedParameterSpec)spec;
         generatorSeed = extSpec.getGeneratorVerifiable().getSeed();
         generatorDigest = extSpec.getGeneratorVerifiable().getDigest();
         curveDigest = extSpec.getCurveDigest();
         if (generatorSeed != null && spec.getCurve().getSeed() != null) {
            generatorType = GENERATOR_VERIFIABLE;
         } else if (generatorSeed != null) {
            generatorType = GENERATOR_SEED_ONLY;
         } else {
            generatorType = GENERATOR_NOT_VERIFIABLE;
         }
      } else if (spec.getCurve().getSeed() != null) {
         // A plain spec names no digest, so a curve seed is paired with "SHA1". The generator type
         // stays GENERATOR_NOT_VERIFIABLE and no generator seed or digest is passed.
         curveDigest = "SHA1";         
      } 
      byte[] form = new byte[1];
      if (curve.getField() instanceof ECFieldFp) {
         form[0] = 4;         
         // For a prime field, the overload takes the prime p, then a, b, the generator's affine x
         // and y, the order, the int cofactor, the curve seed, and the digest and generator
         // details.
         return keyBuilder.newECParams(
               ByteUtil.toBytes(((ECFieldFp)curve.getField()).getP()), ByteUtil.toBytes(curve.getA()), 
               ByteUtil.toBytes(curve.getB()),
               ByteUtil.toBytes(spec.getGenerator().getAffineX()), 
               ByteUtil.toBytes(spec.getGenerator().getAffineY()),
               ByteUtil.toBytes(spec.getOrder()), spec.getCofactor(), curve.getSeed(), curveDigest, generatorType, 
               generatorSeed, generatorDigest);
      } 
         // If it's not ECFieldFp then it is ECFieldF2m
         ECFieldF2m field = (ECFieldF2m)curve.getField();
         // For a binary field, the degree m and the mid-term exponents, after conversion by
         // ByteUtil, take the place of the prime. All later arguments are the same as in the
         // prime-field call.
         int[] reduction = ByteUtil.toReductionPolynomial(field.getMidTermsOfReductionPolynomial());
         return keyBuilder.newECParams(field.getM(), 
               reduction, ByteUtil.toBytes(curve.getA()), 
               ByteUtil.toBytes(curve.getB()),
               ByteUtil.toBytes(spec.getGenerator().getAffineX()), 
               ByteUtil.toBytes(spec.getGenerator().getAffineY()), 
               ByteUtil.toBytes(spec.getOrder()), spec.getCofactor(), curve.getSeed(),
               curveDigest, generatorType, generatorSeed, generatorDigest);
   }

   /**
    * @see com.rsa.cryptoj.keys.BaseKeyFactory#generatePublic(
    *    java.security.spec.KeySpec)
    */
   @Override
   PublicKey generatePublic(KeySpec keySpec) throws InvalidKeySpecException {
      com.rsa.crypto.PublicKey ecKey = null;
      if (keySpec instanceof ECPublicKeySpec) {
         ECPublicKeySpec spec = (ECPublicKeySpec) keySpec;
         BigInteger x = spec.getW().getAffineX();
         BigInteger y = spec.getW().getAffineY();
         // The point (0,0) is rejected before any params are built. checkPublicKey makes its own
         // zero test on the finished key.
         if (x.intValue() == 0 && y.intValue() == 0) {
            throw new InvalidKeySpecException("Invalid EC key value.");
         }
         com.rsa.crypto.ECParams keyParams;
         try {
            // A provider parameter failure is rethrown as InvalidKeySpecException, with the
            // original kept as the cause.
            keyParams = toEcParamsFromSpec(spec.getParams(), keyBuilder);
         } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeySpecException(e);
         }
         try {
            ecKey = 
               keyBuilder.newECPublicKey(ByteUtil.toBytes(spec.
                  getW().getAffineX()), ByteUtil.toBytes(spec.getW().getAffineY()),
                        keyParams);
         } catch (NullPointerException npe) {
            // A null coordinate reaching ByteUtil.toBytes lands here.
            throw new InvalidKeySpecException("Invalid key spec.");
         }
         // Only keys built from a point are checked. Keys decoded from PKCS #11 specs skip
         // checkPublicKey.
         checkPublicKey(ecKey);
      } else if (keySpec instanceof PKCS11EncodedKeySpec ||
            keySpec instanceof PKCS11KeySpec) {
         // PKCS #11 decoding uses KeyIdCodec.EC_FORMAT, with the class chosen as public.
         ecKey = (com.rsa.crypto.PublicKey)PKCS11Keys.decodeKey(
            cryptoModule, keySpec, KeyIdCodec.CLASS_PUBLIC, 
            KeyIdCodec.EC_FORMAT);
      } else {
         throw new InvalidKeySpecException("Invalid key spec.");
      }
      return KeyWrapperFactory.createPublicKey(algorithm, ecKey, cryptoModule);
   }

   @Override
   KeySpec toKeySpec(Key key, @SuppressWarnings("rawtypes") Class keySpecType)
         throws InvalidKeySpecException {
      KeySpec spec = null;
      if (key instanceof ECPublicKey && keySpecType == ECPublicKeySpec.class) {
         ECPublicKey jcaKey = (ECPublicKey)key;
         // The point and params are passed straight from the JCA key. No PKCS #11 spec can be
         // produced by this factory.
         spec = new ECPublicKeySpec(jcaKey.getW(), jcaKey.getParams());

      } else if (key instanceof ECPrivateKey && keySpecType == ECPrivateKeySpec.class) {
         ECPrivateKey jcaKey = (ECPrivateKey)key;
         spec = new ECPrivateKeySpec(jcaKey.getS(), jcaKey.getParams());
      } else {
         throw new InvalidKeySpecException("Invalid key spec.");         
      }
      return spec;
   }
   
   /**
    * @see com.rsa.cryptoj.keys.BaseKeyFactory#checkPublicKey(
    *    com.rsa.crypto.PublicKey)
    */
   @Override
   void checkPublicKey(com.rsa.crypto.PublicKey key) 
         throws InvalidKeySpecException {
      com.rsa.crypto.ECPublicKey ecKey = (com.rsa.crypto.ECPublicKey) key;
      // Coordinates are read as unsigned big-endian bytes, so a high first byte never makes them
      // negative.
      BigInteger x = new BigInteger(1, ecKey.getPublicPoint().getX());
      BigInteger y = new BigInteger(1, ecKey.getPublicPoint().getY());
      
      // Both coordinates having bit length 0 means the point is (0,0).
      if (x.bitLength() == 0 && y.bitLength() == 0) {
         throw new InvalidKeySpecException("Invalid EC public key.");
      }
      // Each coordinate must fit the field size. If getFieldSize() is 256, then x = 2^256 - 1 (256
      // bits) passes, while x = 2^256 (257 bits) is refused.
      if (x.bitLength() > ecKey.getParams().getFieldSize() ||
         y.bitLength() > ecKey.getParams().getFieldSize()) {
         throw new InvalidKeySpecException("Invalid EC public key.");
      }
   }
   
   @Override
   protected boolean isKeyOfAlgorithm(Key key) {
      boolean isKeyOfAlgorithm = false;
      if (key == null) {
         return isKeyOfAlgorithm;
      }
      
      // "EC" must match exactly. The two identifiers match ignoring case. A null key returns false
      // above.
      if ("EC".equals(key.getAlgorithm()) || 
            key.getAlgorithm().equalsIgnoreCase(EC_OID) ||
            key.getAlgorithm().equalsIgnoreCase(ECDH_OID)) {
         isKeyOfAlgorithm = true;
      }
      return isKeyOfAlgorithm;
   }

   /**
    * @see com.rsa.cryptoj.keys.BaseKeyFactory#generatePrivate(
    *    java.security.spec.KeySpec)
    */
   @Override
   PrivateKey generatePrivate(KeySpec keySpec) throws InvalidKeySpecException {
      com.rsa.crypto.PrivateKey ecKey = null;
      if (keySpec instanceof ECPrivateKeySpec) {
         ECPrivateKeySpec spec = (ECPrivateKeySpec) keySpec;

         com.rsa.crypto.ECParams keyParams;
         try {
            // The params come from the same conversion the public path uses, so prime and binary
            // curves are handled alike.
            keyParams = EcKeyFactory.toEcParamsFromSpec(
                  ((ECPrivateKeySpec)keySpec).getParams(), keyBuilder);
         } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeySpecException(e);
         }
         try {
            // Unlike generatePublic, no zero or range check is applied to the private value s.
            ecKey =
                 keyBuilder.newECPrivateKey(ByteUtil.toBytes(spec.getS()), 
                       keyParams);
         } catch (NullPointerException npe) {
            throw new InvalidKeySpecException("Invalid key spec.");
         }
      } else if (keySpec instanceof PKCS11EncodedKeySpec ||
            keySpec instanceof PKCS11KeySpec) {
         // The private decode differs from the public one only in KeyIdCodec.CLASS_PRIVATE.
         ecKey = (com.rsa.crypto.PrivateKey)PKCS11Keys.decodeKey(
               cryptoModule, keySpec, KeyIdCodec.CLASS_PRIVATE, 
               KeyIdCodec.EC_FORMAT);
      } else {
         throw new InvalidKeySpecException("Invalid key spec.");
      }
      return KeyWrapperFactory.createPrivateKey(algorithm, ecKey, cryptoModule);
   }
}
