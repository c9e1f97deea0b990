/*
 * Adapts an RSA private key held in the inherited privateKey field to the JSAFE_PrivateKey
 * format-name interface. Component formats return or accept arrays of octet strings: 8 for
 * two-prime CRT, 9 or 12 for multi-prime and 2 for modulus with exponent. RSAPrivateKeyBER comes
 * from an encoding cached as raw data, and the SSLC PKCS#1 BER and PEM formats are built from that
 * BER through SaltedBlob steps and read back through SaltedBlob unwrapping and envelope removal.
 * setKeyData with a format name clears the cache before any change, and Java serialization
 * replaces the object with its BER form.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.ncm.key.PKCS11Key;
import com.rsa.crypto.ncm.key.PKCS11KeyBuilder;
import com.rsa.crypto.ncm.key.PKCS11RSAPrivateKey;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_SerializedPrivateKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.io.NotSerializableException;

public final class RSAPrivateKeyImpl extends JSAFE_PrivateKey {

   private static final String FORMAT_CRT = "RSAPrivateKeyCRT";
   private static final String FORMAT_MULTI_PRIME_CRT = "RSAMultiPrimePrivateKeyCRT";
   private static final String FORMAT_RSA_PRIVATE_KEY = "RSAPrivateKey";
   private static final String FORMAT_BER = "RSAPrivateKeyBER";
   private static final String FORMAT_SSL_PKCS1_BER = "SSLCPKCS1RSAPrivateKeyBER";
   private static final String FORMAT_SSL_PKCS1_PEM = "SSLCPKCS1RSAPrivateKeyPEM";

   private static final long serialVersionUID = -1384351300681032587L;

   RSAPrivateKeyImpl(final CryptoModule module, final PrivateKey key) {
      super(module, key.getAlg());
      this.privateKey = key;
   }

   RSAPrivateKeyImpl(final CryptoModule module, final String algorithm) {
      super(module, algorithm);
   }

   /**
    * PEM input is first unwrapped and stripped to plain bytes; both formats then lose their
    * envelope and are decoded from offset 0 into a new key through KeyCodec.
    */
   private void importPkcs1(final String format, final byte[][] keyData)
         throws JSAFE_InvalidKeyException, JSAFE_UnimplementedException {
      byte[] data = keyData[0];
      if (format.equals("SSLCPKCS1RSAPrivateKeyPEM")) {
         try {
            byte[] base64 = SaltedBlob.unwrap(keyData[0]);
            data = SaltedBlob.stripPadding(base64);
         } catch (InvalidKeyException e) {
            throw new JSAFE_InvalidKeyException(e);
         }
      }

      try {
         data = SaltedBlob.removeEnvelope(data);
      } catch (InvalidKeyException e) {
         throw new JSAFE_InvalidKeyException(e);
      }

      try {
         this.privateKey = KeyCodec.decodePrivateKey(data, 0, this.cryptoModule);
      } catch (InvalidAlgorithmParameterException e) {
         // A key type KeyCodec cannot map is reported as unimplemented instead of as an invalid
         // key.
         throw new JSAFE_UnimplementedException("Unknown key data type.");
      }
   }

   private byte[] exportPkcs1(final String format) throws JSAFE_UnimplementedException {
      // Returns an empty array for any other format; getKeyData calls this only with the two SSLC
      // names.
      if (!format.equals("SSLCPKCS1RSAPrivateKeyBER") && !format.equals("SSLCPKCS1RSAPrivateKeyPEM")) {
         return new byte[0];
      } else {
         // Built from the cached CRT encoding, which a key without CRT values lacks.
         final byte[][] crtData = this.getCrtKeyData();
         if (crtData.length == 0) {
            throw new JSAFE_UnimplementedException("Unsupported format for a key without CRT values: " + format);
         }
         byte[] data = crtData[0];

         try {
            data = SaltedBlob.addEnvelope(data);
         } catch (InvalidKeyException e) {
            throw new JSAFE_UnimplementedException(e.getMessage());
         }

         // BER output stops after the envelope; PEM also base64-encodes it and passes it through
         // SaltedBlob.applyCipher with the CLEAR name.
         if (!format.equals("SSLCPKCS1RSAPrivateKeyPEM")) {
            return data;
         } else {
            try {
               data = SaltedBlob.encodeBase64(data);
            } catch (InvalidKeyException e) {
               throw new JSAFE_UnimplementedException(e.getMessage());
            }

            data = SaltedBlob.applyCipher(data, "CLEAR", new byte[8]);
            return data;
         }
      }
   }

   private byte[][] getCrtKeyData() {
      // The BER encoding exists only for a key with CRT values; without them, or without a key,
      // the result is an empty array.
      if (this.privateKey != null && ((RSAPrivateKey)this.privateKey).hasCRTInfo()) {
         // Encode the key on first use.
         if (!this.hasRawData) {
            final byte[] bytes = KeyCodec.encodeRsaPrivateKey((RSAPrivateKey)this.privateKey, null);
            this.setRawData(bytes);
         }

         return new byte[][]{this.getRawData()};
      } else {
         return new byte[0][];
      }
   }

   private byte[][] getMultiPrimeKeyData() {
      // Assumes a key is held; getKeyData checks for null before calling.
      final RSAPrivateKey key = (RSAPrivateKey)this.privateKey;
      // A two-prime key yields 9 elements with version 2 inserted after the padded private
      // exponent; otherwise 12 elements with the first three extra values interleaved after Q,
      // ExpQ and Coeff. The version is the extra value count divided by 3 plus 2, so 3 extra
      // values give version 3. These are the two lengths setKeyData accepts for this format.
      if (!key.isMultiprime()) {
         return new byte[][]{
               key.getN().toOctetString(), key.getE().toOctetString(), getPaddedExponent(key), ByteUtil.encodeVersion(2), key.getP().toOctetString(),
               key.getQ().toOctetString(), key.getExpP().toOctetString(), key.getExpQ().toOctetString(), key.getCoeff().toOctetString()
         };
      } else {
         return new byte[][]{key.getN().toOctetString(), key.getE().toOctetString(), getPaddedExponent(key),
               ByteUtil.encodeVersion(key.getOtherMultiPrimeInfo().length / 3 + 2), key.getP().toOctetString(), key.getQ().toOctetString(),
               key.getOtherMultiPrimeInfo()[0].toOctetString(), key.getExpP().toOctetString(), key.getExpQ().toOctetString(),
               key.getOtherMultiPrimeInfo()[1].toOctetString(), key.getCoeff().toOctetString(), key.getOtherMultiPrimeInfo()[2].toOctetString()
         };
      }
   }

   protected byte[] getPaddedExponent(final RSAPrivateKey key) {
      // The target length comes from the held key's modulus, not the argument's: bit length
      // divided by 8 with integer division, so 2048 bits give 256 bytes and 2047 bits give 255.
      return padToLength(key.getD().toOctetString(), ((RSAPrivateKey)this.privateKey).getN().getBitLength() / 8);
   }

   @Override
   protected boolean hasDeviceKey() {
      return false;
   }

   @Override
   protected byte[] getKeyEncoding() {
      return this.getPaddedExponent((RSAPrivateKey)this.privateKey);
   }

   @Override
   protected DomainParams getDomainParams() {
      // RSA keys carry no domain parameters, so both accessors return null.
      return null;
   }

   public DomainParams getDomainParams2() {
      return null;
   }

   @Override
   public byte[][] getKeyData() {
      if (this.privateKey == null) {
         return new byte[0][];
      } else {
         final RSAPrivateKey key = (RSAPrivateKey)this.privateKey;
         // A key without a public exponent gives an empty result; otherwise the values are N, E,
         // padded D, P, Q, ExpP, ExpQ and Coeff, the eight elements setKeyData(byte[][]) requires.
         return key.getE() == null ? new byte[0][]
               : new byte[][]{
                     key.getN().toOctetString(), key.getE().toOctetString(), getPaddedExponent(key), key.getP().toOctetString(),
                     key.getQ().toOctetString(), key.getExpP().toOctetString(), key.getExpQ().toOctetString(), key.getCoeff().toOctetString()
               };
      }
   }

   @Override
   public byte[][] getKeyData(final String format) throws JSAFE_UnimplementedException {
      // With no key every format, including unknown ones, returns an empty array instead of
      // throwing.
      if (this.privateKey == null) {
         return new byte[0][];
      } else {
         final RSAPrivateKey key = (RSAPrivateKey)this.privateKey;
         if ("RSAMultiPrimePrivateKeyCRT".equals(format)) {
            return this.getMultiPrimeKeyData();
         } else if ("RSAPrivateKeyCRT".equals(format)) {
            // The plain CRT format is offered only for two-prime keys with CRT values; others get
            // an empty array.
            return !key.hasCRTInfo() || key.isMultiprime() ? new byte[0][] : this.getKeyData();
         } else if ("RSAPrivateKey".equals(format)) {
            return new byte[][]{key.getN().toOctetString(), getPaddedExponent(key)};
         } else if ("RSAPrivateKeyBER".equals(format)) {
            return this.getCrtKeyData();
         } else if (!"SSLCPKCS1RSAPrivateKeyBER".equals(format) && !"SSLCPKCS1RSAPrivateKeyPEM".equals(format)) {
            if ("KeyToken".equals(format)) {
               // Tokens come only from PKCS11 keys and hold the encoded manufacturer ID followed
               // by the key ID.
               if (!(key instanceof PKCS11RSAPrivateKey)) {
                  throw new JSAFE_UnimplementedException("KeyToken is only supported for PKCS11 keys.");
               }
               final PKCS11Key p11Key = (PKCS11RSAPrivateKey)key;
               return new byte[][]{
                     ByteUtil.encode(p11Key.getManufacturerID()), ByteUtil.encode(p11Key.getKeyID())
               };
            } else {
               throw new JSAFE_UnimplementedException("Unsupported format: " + format);
            }
         } else {
            return new byte[][]{this.exportPkcs1(format)};
         }
      }
   }

   @Override
   public int getMaximumKeyLength() {
      // Fixed bounds reported regardless of the key held.
      return 4096;
   }

   @Override
   public int getMinimumKeyLength() {
      return 256;
   }

   /**
    * Formats depend on the key: no CRT limits to modulus/exponent, multi-prime omits CRT
    * and SSLC.
    */
   @Override
   public String[] getSupportedGetFormats() {
      if (this.privateKey == null) {
         return new String[0];
      } else if (!((RSAPrivateKey)this.privateKey).hasCRTInfo()) {
         return new String[]{"RSAPrivateKey"};
      } else {
         return ((RSAPrivateKey)this.privateKey).isMultiprime()
               ? new String[]{"RSAMultiPrimePrivateKeyCRT", "RSAPrivateKey", "RSAPrivateKeyBER"}
               : new String[]{
                  "RSAMultiPrimePrivateKeyCRT", "RSAPrivateKeyCRT", "RSAPrivateKey", "RSAPrivateKeyBER",
                  "SSLCPKCS1RSAPrivateKeyBER", "SSLCPKCS1RSAPrivateKeyPEM"
            };
      }
   }

   @Override
   public String[] getSupportedSetFormats() {
      return new String[]{
            "RSAPrivateKeyCRT", "RSAMultiPrimePrivateKeyCRT", "RSAPrivateKey", "RSAPrivateKeyBER", "SSLCPKCS1RSAPrivateKeyBER",
            "SSLCPKCS1RSAPrivateKeyPEM"
      };
   }

   public byte[][] getExtKeyData() {
      // Only extended key objects give an array; any other key, or no key, gives null.
      if (this.privateKey instanceof RSAPrivateKey.Ext) {
         final byte[][] keyData = RsaPrivateKeyOctets.toOctetStrings((RSAPrivateKey.Ext)this.privateKey);
         return keyData;
      } else {
         return null;
      }
   }

   @Override
   public void setKeyData(final String format, final byte[][] data) throws JSAFE_InvalidKeyException, JSAFE_UnimplementedException {
      // Drops the cached BER encoding so it cannot outlive the key it was made from.
      this.clearRawData();
      if ("RSAPrivateKeyCRT".equals(format)) {
         this.checkKeyDataLength(8, data);
         this.loadKeyData(data);
      } else if ("RSAMultiPrimePrivateKeyCRT".equals(format)) {
         // A null array or any length other than 9 or 12 is rejected before loading.
         if (data == null || data.length != 9 && data.length != 12) {
            throw new JSAFE_InvalidKeyException("Invalid key data length, expected 9 or 12.");
         }

         this.loadKeyData(data);
      } else if ("RSAPrivateKey".equals(format)) {
         this.checkKeyDataLength(2, data);
         this.loadKeyData(data);
      } else if (!"SSLCPKCS1RSAPrivateKeyBER".equals(format) && !"SSLCPKCS1RSAPrivateKeyPEM".equals(format)) {
         if ("RSAPrivateKeyBER".equals(format)) {
            this.loadKeyBER(data);
         } else {
            if (!"KeyToken".equals(format)) {
               throw new JSAFE_UnimplementedException("Unsupported format: " + format);
            }

            if (this.cryptoModule == null) {
               // The token is the second element; without a module it is only stored in
               // deviceToken and no key is built.
               this.deviceToken = data[1];
            } else {
               CryptoModule module = this.cryptoModule;
               // Unwraps ObservedCryptoModule so its delegate's key builder, cast to
               // PKCS11KeyBuilder, can rebuild the key from the token.
               if (module instanceof ObservedCryptoModule) {
                  module = ((ObservedCryptoModule)module).getDelegate();
               }

               final PKCS11KeyBuilder p11KeyBuilder = (PKCS11KeyBuilder)module.getKeyBuilder();
               this.privateKey = p11KeyBuilder.privateKeyFromToken(data[1]);
            }
         }
      } else {
         // Both SSLC formats take a single element.
         this.checkKeyDataLength(1, data);
         this.importPkcs1(format, data);
      }

   }

   @Override
   public void setKeyData(final byte[][] data) throws JSAFE_InvalidKeyException {
      // Same check and load as the RSAPrivateKeyCRT format.
      this.checkKeyDataLength(8, data);
      this.loadKeyData(data);
   }

   /**
    * Java serialization writes a JSAFE_SerializedPrivateKey built from the first BER key data
    * element in place of this object; the declared JSAFE_UnimplementedException is turned into
    * NotSerializableException.
    */
   Object writeReplace() throws NotSerializableException {
      JSAFE_SerializedPrivateKey serializedKey;
      try {
         serializedKey = new JSAFE_SerializedPrivateKey(this.getKeyData("RSAPrivateKeyBER")[0]);
      } catch (JSAFE_UnimplementedException e) {
         throw new NotSerializableException("Cannot serialize key type " + this.algorithm);
      }

      return serializedKey;
   }
}
