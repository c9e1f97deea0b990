/*
 * Converts between Diffie-Hellman key specs and key objects for the base factory. generatePublic
 * and generatePrivate turn p, g and the key value into byte arrays; the X9.42 specs also supply q,
 * j, seed and counter. They build a DHParams and then the key with the inherited keyBuilder, and
 * wrap it through KeyWrapperFactory with the inherited algorithm and cryptoModule. toKeySpec goes
 * the other way, reading values from JCA DH keys or from the provider key held inside a BaseKey or
 * AbstractPrivateKey. hasAlgorithmName and isKeyOfAlgorithm decide which names and keys this
 * factory accepts.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.DHParams;
import com.rsa.crypto.DHPrivateKey;
import com.rsa.crypto.DHPublicKey;
import com.rsa.jsafe.provider.X942DHPrivateKeySpec;
import com.rsa.jsafe.provider.X942DHPublicKeySpec;

import java.math.BigInteger;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

public class DhKeyFactory extends BaseKeyFactory {

   /**
    * Extra spellings that isKeyOfAlgorithm accepts alongside "DH". The comparison is exact and
    * case-sensitive.
    */
   private static final String DH_ALGORITHM = "DiffieHellman";
   private static final String DH_ALGORITHM_ALT = "Diffie-Hellman";

   public DhKeyFactory(SecurityContext context, List acceptedProviders) {
      // The crypto module is passed as null, so key wrapping in this factory receives whatever the
      // base class holds for it.
      super("DH", context, acceptedProviders, null);
   }

   @Override
   PublicKey generatePublic(KeySpec keySpec) throws InvalidKeySpecException {
      DHPublicKey dhPublicKey = null;
      // Null spec fields reach ByteUtil.toBytes or the key builder as a NullPointerException; the
      // catch below reports them as an invalid spec.
      try {
         if (keySpec instanceof X942DHPublicKeySpec) {
            // Compose a com.rsa.crypto.DHPublicKey
            BigInteger pGenCounter;
            BigInteger j;
            X942DHPublicKeySpec spec = (X942DHPublicKeySpec) keySpec;
            byte[] seed = spec.getSeed();
            // A null j is passed on as null and a null counter becomes 0. A null p, g, q or y
            // still fails inside ByteUtil.toBytes and ends in the catch.
            j = spec.getJ();
            pGenCounter = spec.getPGenCounter();
            // The X9.42 overload takes p, g, q, j, the seed as given, and the counter narrowed to
            // an int.
            DHParams params = keyBuilder.newDHParams(ByteUtil.toBytes(spec.getP()),
                  ByteUtil.toBytes(spec.getG()), ByteUtil.toBytes(spec.getQ()),
                  j != null ? ByteUtil.toBytes(j) : null, seed,
                  pGenCounter == null ? 0 : pGenCounter.intValue());
            dhPublicKey = keyBuilder.newDHPublicKey(ByteUtil.toBytes(spec.getY()),
                  params);
         } else {
            // Every other spec type is rejected here, including a null spec, since instanceof is
            // false for null.
            if (!(keySpec instanceof DHPublicKeySpec))
               throw new InvalidKeySpecException("Invalid key spec.");

            DHPublicKeySpec spec = (DHPublicKeySpec) keySpec;
            // A plain spec has only p, g and y, so the two remaining arguments are null and 0.
            DHParams params = keyBuilder.newDHParams(ByteUtil.toBytes(spec.getP()),
                  ByteUtil.toBytes(spec.getG()), null, 0);

            dhPublicKey = keyBuilder.newDHPublicKey(ByteUtil.toBytes(spec.getY()),
                  params);
         }
         // Both branches meet here and return the same wrapper type, whichever spec built the key.
         return KeyWrapperFactory.createPublicKey(algorithm, dhPublicKey,
               cryptoModule);

      } catch (NullPointerException npe) {
         throw new InvalidKeySpecException("Invalid key spec.");
      }
   }

   @Override
   KeySpec toKeySpec(Key key, @SuppressWarnings("rawtypes") Class keySpecType)
         throws InvalidKeySpecException {
      KeySpec spec = null;
      // Each branch needs both the right key type and the exact requested spec class. The == test
      // means a subclass of a spec class never matches.
      if (key instanceof javax.crypto.interfaces.DHPrivateKey
            && keySpecType == javax.crypto.spec.DHPrivateKeySpec.class) {
         javax.crypto.interfaces.DHPrivateKey dhPrivateKey = (javax.crypto.interfaces.DHPrivateKey) key;
         spec = new javax.crypto.spec.DHPrivateKeySpec(dhPrivateKey.getX(),
               dhPrivateKey.getParams().getP(), dhPrivateKey.getParams().getG());
      } else if (key instanceof javax.crypto.interfaces.DHPublicKey
            && keySpecType == javax.crypto.spec.DHPublicKeySpec.class) {
         javax.crypto.interfaces.DHPublicKey dhPublicKey = (javax.crypto.interfaces.DHPublicKey) key;
         spec = new javax.crypto.spec.DHPublicKeySpec(dhPublicKey.getY(),
               dhPublicKey.getParams().getP(), dhPublicKey.getParams().getG());
      } else if (key instanceof BaseKey
            && keySpecType == X942DHPublicKeySpec.class) {
         // The X9.42 spec needs q, so a key whose params are not DHParams, or have no q, is
         // refused before any field is read.
         DHPublicKey dhkey = (DHPublicKey) ((BaseKey) key).getKey();
         if (!(dhkey.getParams() instanceof DHParams)
               || ((DHParams) dhkey.getParams()).getQ() == null) {
            throw new InvalidKeySpecException(
                  "X942DHPublicKeySpec cannot be created with given key, not enough data.");
         }
         DHParams deviceParams = (DHParams) dhkey.getParams();
         // Octet strings are read with the signum-1 constructor as non-negative big-endian
         // numbers. For example, the single byte 0xFF gives 255, not -1. j is copied only when
         // present, and the counter is widened back to a BigInteger.
         spec = new X942DHPublicKeySpec(
               new BigInteger(1, dhkey.getY().toOctetString()),
               new BigInteger(1, deviceParams.getP().toOctetString()),
               new BigInteger(1, deviceParams.getG().toOctetString()),
               new BigInteger(1, deviceParams.getQ().toOctetString()),
               deviceParams.getJ() != null ? new BigInteger(1, deviceParams.getJ().toOctetString()) : null,
               deviceParams.getSeed(),
               BigInteger.valueOf(deviceParams.getCounter()));
      } else if (key instanceof AbstractPrivateKey
            && keySpecType == X942DHPrivateKeySpec.class) {
         // This mirrors the public branch for the private value x held inside an
         // AbstractPrivateKey.
         DHPrivateKey dhkey = (DHPrivateKey) ((AbstractPrivateKey) key).getKey();
         if (!(dhkey.getParams() instanceof DHParams)
               || ((DHParams) dhkey.getParams()).getQ() == null) {
            throw new InvalidKeySpecException(
                  "X942DHPublicKeySpec cannot be created with given key, not enough data.");
         }
         DHParams deviceParams = (DHParams) dhkey.getParams();
         spec = new X942DHPrivateKeySpec(
               new BigInteger(1, dhkey.getX().toOctetString()),
               new BigInteger(1, deviceParams.getP().toOctetString()),
               new BigInteger(1, deviceParams.getG().toOctetString()),
               new BigInteger(1, deviceParams.getQ().toOctetString()),
               deviceParams.getJ() != null ? new BigInteger(1, deviceParams.getJ().toOctetString()) : null,
               deviceParams.getSeed(),
               BigInteger.valueOf(deviceParams.getCounter()));
      } else {
         // Any other key and spec-type pairing ends here, including a null key.
         throw new InvalidKeySpecException("Invalid key spec.");
      }
      return spec;
   }

   @Override
   boolean hasAlgorithmName(String algorithm) {
      // Only the exact names "X942DH" and "DH" are accepted, case-sensitive.
      return "X942DH".equals(algorithm)
            || "DH".equals(algorithm);
   }

   @Override
   protected boolean isKeyOfAlgorithm(Key key) {
      boolean isKeyOfAlgorithm = false;
      // A null key is reported as not belonging to this algorithm rather than throwing.
      if (key == null) {
         return isKeyOfAlgorithm;
      }
      if (key.getAlgorithm().equals("DH") ||
            key.getAlgorithm().equals(DH_ALGORITHM) ||
            key.getAlgorithm().equals(DH_ALGORITHM_ALT)) {
         isKeyOfAlgorithm = true;
      }
      return isKeyOfAlgorithm;
   }

   @Override
   PrivateKey generatePrivate(KeySpec keySpec) throws InvalidKeySpecException {
      DHPrivateKey dhPrivateKey = null;

      try {
         // This mirrors generatePublic. j and counter get the same null handling, and x replaces
         // y.
         if (keySpec instanceof X942DHPrivateKeySpec) {
            X942DHPrivateKeySpec spec = (X942DHPrivateKeySpec) keySpec;
            byte[] seed = spec.getSeed();
            BigInteger j = spec.getJ();
            BigInteger counter = spec.getPGenCounter();
            DHParams params = keyBuilder.newDHParams(ByteUtil.toBytes(spec.getP()),
                  ByteUtil.toBytes(spec.getG()), ByteUtil.toBytes(spec.getQ()),
                  j != null ? ByteUtil.toBytes(j) : null, seed,
                  counter == null ? 0 : counter.intValue());
            dhPrivateKey = keyBuilder.newDHPrivateKey(ByteUtil.toBytes(spec.getX()),
                  params);
         } else {
            if (!(keySpec instanceof DHPrivateKeySpec))
               throw new InvalidKeySpecException("Invalid key spec.");

            DHPrivateKeySpec spec = (DHPrivateKeySpec) keySpec;
            // As in the public path, a plain private spec supplies only p and g for the params.
            DHParams params = keyBuilder.newDHParams(ByteUtil.toBytes(spec.getP()),
                  ByteUtil.toBytes(spec.getG()), null, 0);
            dhPrivateKey = keyBuilder.newDHPrivateKey(ByteUtil.toBytes(spec.getX()),
                  params);
         }
         return KeyWrapperFactory.createPrivateKey(algorithm, dhPrivateKey,
               cryptoModule);
      } catch (NullPointerException npe) {
         // A null field in either spec reaches here and is reported like an unsupported spec.
         throw new InvalidKeySpecException("Invalid key spec.");
      }
   }
}
