package com.rsa.cryptoj.keys;

import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;

import support.text.format.util.MessageUtils;

/*
 * BIT STRING type.
 */
public final class DerBitString extends DerPrimitive {

  /**
   * Shared instances: FALSE keeps trailing bits, and TRUE strips trailing zero bits.
   */
  public static final DerBitString FALSE = new DerBitString(false);
  public static final DerBitString TRUE = new DerBitString(true);

  private boolean empty;

  private DerBitString(
      int explicitTag,
      int implicitTag,
      String userTypeName,
      boolean emptyFlag) {
    super(explicitTag, implicitTag, 3, userTypeName);
    this.empty = emptyFlag;
  }

  /**
   * Constructs an untagged BIT STRING type.
   *
   * @param value the flag of the new type
   */
  private DerBitString(boolean value) {
    this(-1, 3, null, value);
  }

  static DerBitString valueOf(boolean b) {
    return b ? TRUE : FALSE;
  }

  /**
   * Normalizes the DER BIT STRING encoding.
   *
   * @param input  the input bits (in the DER encoding of the BIT STRING).
   * @param strict whether trailing zero bits and bytes are removed
   * @return the normalized values
   * @throws Asn1Exception when the content is empty
   */
  static byte[] normalizeBits(byte[] input, boolean strict) {
    // Content needs at least the leading unused-bits byte.
    if (input.length < 1) {
      throw new Asn1Exception("BIT STRING has empty content.");
    }

    assert input.length >= 1;

    // Number of unused bits
    byte unusedBits = input[0];

    assert unusedBits >= 0 && unusedBits <= 7;

    // The number of bytes
    int bytes = input.length;
    int byteval;
    boolean lastByteChanged;
    if (bytes > 1) {
      int last = bytes - 1;
      // We remove the unused padding
      byteval = (((1 << unusedBits) - 1) ^ 0xFF) & input[last];
      lastByteChanged = byteval != (input[last] & 0xFF);
    } else {
      // With only the count byte there are no data bits, so the result is a single zero byte.
      assert unusedBits == 0;
      strict = false;
      byteval = 0;
      lastByteChanged = false;
    }

    int newUnusedBits;
    if (strict) {
      // Remove trailing 0s
      while (bytes > 1 && byteval == 0) {
        bytes--;
        byteval = input[bytes - 1];
        lastByteChanged = false;
      }
      // Count the trailing zero bits of the last byte
      if (bytes > 1 && byteval != 0) {
        newUnusedBits = 0;
        // Counts the low zero bits, e.g. 0x80 gives 7 unused bits. The loop ends because byteval
        // is nonzero.
        for (int shifted = byteval; (shifted & 1) == 0; shifted >>>= 1) {
          newUnusedBits++;
        }
      } else {
        newUnusedBits = 0;
      }
    } else {
      newUnusedBits = unusedBits;
    }

    // Adjust the final value
    if (newUnusedBits != input[0] || lastByteChanged) {
      input[0] = (byte) newUnusedBits;
      if (lastByteChanged) {
        input[bytes - 1] = (byte) byteval;
      }
    }

    // Now adjust the encoding length, if needed
    return bytes != input.length ? ByteUtil.copy(input, 0, bytes) : input;
  }

  @Override
  AsnType copyWithTags(
      int outerTag,
      int innerTag,
      String userTypeName) {
    return new DerBitString(outerTag, innerTag, userTypeName, empty);
  }

  @Override
  Asn1Value fromObject(Object value) {
    if (value == null) {
      throw new IllegalArgumentException("The value parameter is null.");
    }

    if (value instanceof boolean[]) {
      return new Asn1BitString(this, (boolean[]) value);
    }

    if (value instanceof byte[]) {
      return new Asn1BitString(this, 0, (byte[]) value);
    }

    if (value instanceof BigInteger) {
      return new Asn1BitString(this, (BigInteger) value);
    }

    return super.fromObject(value);
  }

  @Override
  Asn1Value fromPrimitiveBytes(byte[] contentBytes) {
    if (contentBytes == null) {
      throw new IllegalArgumentException("content parameters is null.");
    }
    return new Asn1BitString(this, normalizeBits(contentBytes, empty));
  }

  @Override
  void readContent(int ident, PrimitiveOutput obj,
      BerInputStream is) throws IOException {
    if (is.getIdentifier() != ident) {
      throw new Asn1Exception("Invalid implicit tag encountered.");
    }

    if (is.isConstructed()) {
      // Constructed encodings are read as nested segments, each under the universal tag.
      while (is.nextValue()) {
        readContent(getUniversalTag(), obj, is);
      }
    } else {
      // The content length includes the unused-bits byte, so it is subtracted here.
      int lenRem2 = (int) is.getContentLength() - 1;

      int unusedByte = is.read(); // unused byte.
      if (unusedByte == -1) {
        throw new EOFException("EOF before value data was completed.");
      }

      // Pass the number of unused bits on to the output.
      obj.setUnusedBits(unusedByte);

      byte[] data = new byte[lenRem2];
      while (lenRem2 > 0) {
        int len = is.read(data, 0, lenRem2);
        if (len == -1) {
          throw new EOFException("EOF before value data was completed.");
        }
        obj.write(data, 0, len);
        lenRem2 -= len;
      }
    }
  }

  @Override
  PrimitiveOutput createOutput(
      BerInputStream is) {
    // A length of -1 means indefinite length, so the output is created with no size hint.
    if (is.getContentLength() == -1L) {
      return new PrimitiveOutput(true);
    }
    return new PrimitiveOutput(true, (int) is.getContentLength());
  }

  boolean isEmpty() {
    return empty;
  }

  @Override
  public String toString() {
    String text = MessageUtils.appendAll(new StringBuilder(), super.toString(), "BIT STRING");
    return isEmpty() ? MessageUtils.concat(text, " {}") : text;
  }
}
