/*
 * Defines the ASN.1 NULL type, tag number 5, as a shared singleton plus retagged copies from
 * copyWithTags. Values come from a null object or from zero-length content, and each becomes an
 * Asn1Null bound to the type that built it.
 */
package com.rsa.cryptoj.keys;

public final class NullType extends PrimitiveType {
  public static final NullType INSTANCE = new NullType();

  static final long VERSION_MARKER = 0L;

  private NullType() {
    // Passes -1 as the explicit tag and 5 as the implicit tag, with no name.
    this(-1, 0x5, null);
  }

  private NullType(final int explicitTagNumber, final int implicitTagNumber, final String name) {
    super(explicitTagNumber, implicitTagNumber, 0x5, name);
  }

  @Override
  AsnType copyWithTags(final int explicitTagNumber, final int implicitTagNumber, final String name) {
    return new NullType(explicitTagNumber, implicitTagNumber, name);
  }

  @Override
  Asn1Value fromObject(final Object object) {
    if (object == null)
      return new Asn1Null(this);
    return super.fromObject(object);
  }

  @Override
  Asn1Value fromPrimitiveBytes(final byte[] content) {
    if (content == null)
      throw new IllegalArgumentException("The content parameter is null.");
    // A NULL carries no content, so even a one-byte array raises Asn1Exception.
    if (content.length > 0)
      throw new Asn1Exception("NullValue content was not empty. (" + content.length + " bytes)");
    return new Asn1Null(this);
  }

  @Override
  public String toString() {
    final StringBuilder result = new StringBuilder();
    result.append(super.toString());
    result.append("NULL");
    return result.toString();
  }
}
