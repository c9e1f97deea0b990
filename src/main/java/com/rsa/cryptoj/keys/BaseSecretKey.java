/*
 * Wraps a com.rsa.crypto.SecretKey as a JCA SecretKey in RAW format, forwarding algorithm, key
 * bytes and wiping to it, and is serialised as a SecretKeySpec.
 */
package com.rsa.cryptoj.keys;

import java.io.NotSerializableException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import support.text.format.util.MessageUtils;

public class BaseSecretKey implements Clearable, SecretKey {
   private static final long serialVersionUID = -9058869303341084685L;
   final com.rsa.crypto.SecretKey key;

   public BaseSecretKey(com.rsa.crypto.SecretKey key) {
      this.key = key;
   }

   @Override
   public void clear() {
      this.key.clearSensitiveData();
   }

   public com.rsa.crypto.SecretKey getKey() {
      return this.key;
   }

   @Override
   public String getAlgorithm() {
      return this.key.getAlg();
   }

   @Override
   public byte[] getEncoded() {
      byte[] keyData = this.key.getKeyData();
      // Missing or zero-length key data is reported as null rather than as an empty array.
      return keyData != null && keyData.length != 0 ? keyData : null;
   }

   @Override
   public String getFormat() {
      return "RAW";
   }

   /**
    * Serialisation substitutes a SecretKeySpec; when getEncoded yields null, its constructor
    * throws and the key is reported as not serialisable.
    */
   Object writeReplace() throws NotSerializableException {
      try {
         return new SecretKeySpec(this.getEncoded(), this.getAlgorithm());
      } catch (Exception e) {
         throw new NotSerializableException(MessageUtils.builder("Cannot serialize key type ").append(this.getAlgorithm()).toString());
      }
   }
}
