/*
 * Defines the ASN.1 OBJECT IDENTIFIER type, tag number 6, as a singleton plus retagged copies.
 * fromObject turns a String, an int[] or a long[] into an ObjectIdentifier2. fromPrimitiveBytes
 * passes the whole content array through ObjectIdentifier2.normalizeContent and wraps the result.
 */
package com.rsa.cryptoj.keys;

public final class ObjectIdentifierType extends PrimitiveType {
  public static final ObjectIdentifierType INSTANCE = new ObjectIdentifierType();

  private ObjectIdentifierType() {
    this(-1, 0x6, null);
  }

  private ObjectIdentifierType(final int explicitTagNumber, final int implicitTagNumber, final String name) {
    super(explicitTagNumber, implicitTagNumber, 0x6, name);
  }

  @Override
  AsnType copyWithTags(final int explicitTagNumber, final int implicitTagNumber, final String name) {
    return new ObjectIdentifierType(explicitTagNumber, implicitTagNumber, name);
  }

  @Override
  Asn1Value fromObject(final Object object) {
    if (object != null) {
      if (object instanceof String)
        return new ObjectIdentifier2(this, (String)object);
      if (object instanceof int[])
        return new ObjectIdentifier2(this, (int[])object);
      if (object instanceof long[])
        return new ObjectIdentifier2(this, (long[])object);
    }
    // Null and any other object type fall through to the superclass conversion.
    return super.fromObject(object);
  }

  @Override
  Asn1Value fromPrimitiveBytes(final byte[] content) {
    if (content == null)
      throw new IllegalArgumentException("content parameter is null.");
    // A zero-length array is rejected with Asn1Exception, while a null array is an
    // IllegalArgumentException.
    if (content.length <= 0)
      throw new Asn1Exception("Empty content for Object Identifier.");
    return new ObjectIdentifier2(this, ObjectIdentifier2.normalizeContent(content, 0, content.length));
  }

  @Override
  public String toString() {
    final StringBuilder result = new StringBuilder();
    result.append(super.toString());
    result.append("OBJECT IDENTIFIER");
    return result.toString();
  }
}
