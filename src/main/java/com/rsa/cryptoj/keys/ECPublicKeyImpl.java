/*
 * Adapts an EC public key held in the inherited publicKey field to the JSAFE_PublicKey format-name
 * interface. getKeyData(String) and setKeyData(String, byte[][]) dispatch on format strings,
 * covering the point with domain parameters, a BER encoding, the bare point, its coordinates and
 * PKCS11 key tokens. The BER form is cached as raw data on first request, and setKeyData with a
 * format name clears that cache first so it cannot describe a replaced key. Setting the bare point
 * needs curve parameters from a key set earlier.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.ncm.key.PKCS11ECPublicKey;
import com.rsa.crypto.ncm.key.PKCS11Key;
import com.rsa.crypto.ncm.key.PKCS11KeyBuilder;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

public final class ECPublicKeyImpl extends JSAFE_PublicKey {

   private static final String FORMAT_PUBLIC_KEY = "ECPublicKey";
   private static final String FORMAT_BER = "ECPublicKeyBER";
   private static final String FORMAT_VALUE = "ECPublicKeyValue";
   private static final String FORMAT_X_VALUE = "ECPublicKeyXValue";
   private static final String FORMAT_Y_VALUE = "ECPublicKeyYValue";
   private static final String ALGORITHM = "EC";

   ECPublicKeyImpl(final CryptoModule module, final PublicKey key) {
      super(module, key.getAlg());
      this.publicKey = key;
   }

   ECPublicKeyImpl(final CryptoModule module, final String algorithm) {
      super(module, algorithm);
   }

   private byte[][] getBerKeyData() {
      if (this.publicKey == null) {
         return new byte[0][];
      } else {
         // Encode the key on first use.
         if (!this.rawDataSet) {
            final byte[] bytes = KeyCodec.encodeEcPublicKey((ECPublicKey)this.publicKey);
            this.setRawData(bytes);
         }

         return new byte[][]{this.getRawData()};
      }
   }

   @Override
   protected boolean isCompatible() {
      // True only when a key is held and it carries curve parameters.
      return this.publicKey != null && ((ECPublicKey)this.publicKey).getParams() != null;
   }

   @Override
   public DomainParams getDomainParams() {
      return this.getParams2();
   }

   @Override
   protected byte[] encodeKey() {
      return ((ECPublicKey)this.publicKey).getPublicPoint().getEncoded();
   }

   public ECParams getParams2() {
      return ((ECPublicKey)this.publicKey).getParams();
   }

   @Override
   public byte[][] getKeyData() {
      if (this.publicKey == null) {
         return new byte[0][];
      } else {
         // encodeKey is only reached here with a key present, so the point encoding and the EC
         // parameter fields from DomainParamsFactory are combined into one array.
         final byte[] w = this.encodeKey();
         final byte[][] params = DomainParamsFactory.encode("EC", ((ECPublicKey)this.publicKey).getParams());
         return ByteUtil.prepend(params, new byte[][]{w});
      }
   }

   @Override
   public byte[][] getKeyData(final String format) throws JSAFE_UnimplementedException {
      if ("ECPublicKey".equals(format)) {
         return this.getKeyData();
      } else if ("ECPublicKeyBER".equals(format)) {
         return this.getBerKeyData();
      } else if ("ECPublicKeyValue".equals(format)) {
         if (this.publicKey == null) {
            return new byte[0][];
         } else {
            final byte[] w = this.encodeKey();
            return new byte[][]{w};
         }
      } else if ("ECPublicKeyXValue".equals(format)) {
         return this.publicKey == null ? new byte[0][] : new byte[][]{((ECPublicKey)this.publicKey).getPublicPoint().getX()};
      } else if ("ECPublicKeyYValue".equals(format)) {
         return this.publicKey == null ? new byte[0][] : new byte[][]{((ECPublicKey)this.publicKey).getPublicPoint().getY()};
      } else if ("KeyToken".equals(format)) {
         // Key tokens come only from PKCS11 keys and hold the encoded manufacturer ID followed by
         // the key ID.
         if (!(this.publicKey instanceof PKCS11ECPublicKey)) {
            throw new JSAFE_UnimplementedException("KeyToken is only supported for PKCS11 keys.");
         }
         final PKCS11Key p11Key = (PKCS11ECPublicKey)this.publicKey;
         return new byte[][]{ByteUtil.encode(p11Key.getManufacturerID()), ByteUtil.encode(p11Key.getKeyID())};
      } else {
         throw new JSAFE_UnimplementedException("Could not get key data for format: " + format);
      }
   }

   @Override
   public int getMaximumKeyLength() {
      return 571;
   }

   @Override
   public int getMinimumKeyLength() {
      return 64;
   }

   @Override
   public String[] getSupportedGetFormats() {
      // Without a key no format can be read, so the list is empty; KeyToken is listed for any key
      // but succeeds only for PKCS11 keys.
      if (this.publicKey == null) {
         return new String[0];
      } else {
         return new String[]{"ECPublicKey", "ECPublicKeyBER", "ECPublicKeyValue", "ECPublicKeyXValue", "ECPublicKeyYValue", "KeyToken"};
      }
   }

   @Override
   public String[] getSupportedSetFormats() {
      return new String[]{"ECPublicKey", "ECPublicKeyBER", "ECPublicKeyValue", "KeyToken"};
   }

   @Override
   public void setKeyData(final String format, final byte[][] data) throws JSAFE_InvalidKeyException, JSAFE_UnimplementedException {
      // Drops the cached BER encoding before the key changes.
      this.clearRawData();
      if ("ECPublicKey".equals(format)) {
         this.setKeyData(data);
      } else if ("ECPublicKeyBER".equals(format)) {
         this.setKeyDataBer(data);
      } else if ("ECPublicKeyValue".equals(format)) {
         // The bare point has no curve, so the parameters are taken from the key already held; set
         // the full ECPublicKey or BER form first.
         if (this.publicKey == null) {
            throw new JSAFE_InvalidKeyException("EC parameters have not been set.");
         }

         // Exactly one element, the encoded point, is accepted and rebuilt against the existing
         // parameters.
         this.checkKeyDataLength(1, data);
         this.publicKey = KeyBuilder2.buildPublicKey("EC", data, ((ECPublicKey)this.publicKey).getParams(), this.cryptoModule);
      } else {
         if (!"KeyToken".equals(format)) {
            throw new JSAFE_UnimplementedException("Unsupported format: " + format);
         }

         // The token is the second array element; without a module it is only stored in keyToken
         // and no key is built.
         if (this.cryptoModule == null) {
            this.keyToken = data[1];
            return;
         }

         CryptoModule module = this.cryptoModule;
         // Unwraps ObservedCryptoModule so the underlying key builder, cast to PKCS11KeyBuilder,
         // can rebuild the key from the token.
         if (module instanceof ObservedCryptoModule) {
            module = ((ObservedCryptoModule)module).getDelegate();
         }

         final PKCS11KeyBuilder p11KeyBuilder = (PKCS11KeyBuilder)module.getKeyBuilder();
         this.publicKey = p11KeyBuilder.publicKeyFromToken(data[1]);
      }

   }

   @Override
   public void setKeyData(final byte[][] data) throws JSAFE_InvalidKeyException {
      // The default format needs ten elements, checked before decoding.
      this.checkKeyDataLength(10, data);
      this.setKeyDataFromFormat(data);
   }

}
