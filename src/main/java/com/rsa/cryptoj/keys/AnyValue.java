/*
 * Holds one already-encoded ASN.1 value as an opaque byte array and plugs it into the Asn1Value
 * encoding paths. Public constructors derive the type from the identifier found in the bytes,
 * while sameDefinition reuses the bytes under a new type with the same implicit tag. Every
 * encoding path writes the stored bytes verbatim, and equality and hashing go by their content.
 */
package com.rsa.cryptoj.keys;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public final class AnyValue extends Asn1Value {

   private final byte[] encoded;

   public AnyValue(final AnyTag factory, final ByteBuffer buffer) {
      this(factory, ByteUtil.toBytes(buffer));
   }

   AnyValue(final AnyTag factory, final boolean clone, final byte[] bytes) {
      // With clone true the type is rebuilt from the identifier read out of the bytes, so an
      // IOException while reading surfaces here as Asn1Exception; with clone false the given type
      // is kept unchanged.
      super(clone ? factory.withTag(contentLength(bytes)) : factory, bytes.length, false);
      // The array is kept without copying; getEncoded and toByteBuffer hand out this same array.
      this.encoded = bytes;
   }

   public AnyValue(final AnyTag factory, final byte[] bytes) {
      this(factory, true, bytes);
   }

   public AnyValue(final byte[] bytes) {
      this(AnyTag.INSTANCE, bytes);
   }

   // Reads the identifier of the first value in the encoding.
   private static int contentLength(final byte[] encodedValue) {
      try {
         final BerInputStream in = BerInputStream.fromBytes(encodedValue);
         in.nextValue();
         return in.getIdentifier();
      } catch (final IOException e) {
         throw new Asn1Exception("Invalid encoding");
      }
   }

   @Override
   Asn1Value sameDefinition(final AsnType newType) {
      // The stored bytes carry their own identifier, so only a type with the same implicit tag is
      // accepted.
      if (newType.getImplicitTag() != this.type.getImplicitTag()) {
         throw new Asn1Exception("The implicit tag of an AnyValue cannot be changed.");
      }
      return new AnyValue((AnyTag)newType, false, this.encoded);
   }

   @Override
   void encodeContent(final CryptoSink sink) {
      sink.update(this.encoded, 0, this.encoded.length);
   }

   @Override
   void writeIndefiniteContent(final CryptoSink out) {
      // Indefinite and DER output are identical because nothing is re-encoded.
      this.encodeContent(out);
   }

   @Override
   public boolean equals(final Object obj) {
      if (obj == null || !(obj instanceof AnyValue)) {
         return false;
      } else if (obj == this) {
         return true;
      } else {
         final AnyValue other = (AnyValue)obj;
         return Arrays.equals(this.encoded, other.encoded);
      }
   }

   @Override
   void writeDerContent(final CryptoSink out) {
      this.encodeContent(out);
   }

   public boolean isConstructed() {
      try {
         final BerInputStream in = BerInputStream.fromBytes(this.encoded);
         in.nextValue();
         return in.isConstructed();
      } catch (final IOException e) {
         throw new Asn1Exception();
      }
   }

   public byte[] getEncodedCopy() {
      return (byte[])this.encoded.clone();
   }

   @Override
   public int hashCode() {
      return ByteUtil.hash(this.encoded);
   }

   public byte[] getEncoded() {
      return this.encoded;
   }

   public ByteBuffer toByteBuffer() {
      return ByteBuffer.wrap(this.encoded);
   }

   @Override
   public String toString() {
      return ByteUtil.toHexString(this.getEncodedCopy());
   }
}
