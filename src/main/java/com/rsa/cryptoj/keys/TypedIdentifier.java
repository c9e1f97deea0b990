/*
 * Pairs a required identifier string with its AsnType and a flag word, with no setters. Two
 * instances are equal only when identifier, type and flags all match, and the hash sums the three
 * parts so it stays consistent with that equality.
 */
package com.rsa.cryptoj.keys;

public final class TypedIdentifier {
  public static final int FLAG_PRIMARY   = 1 << 0;
  public static final int FLAG_SECONDARY = 1 << 1;

  private final String identifier;
  private final AsnType type;
  private final int flags;

  public TypedIdentifier(final String identifier, final AsnType type) {
    this(identifier, type, 0);
  }

  public TypedIdentifier(final String identifier, final AsnType type, final int flags) {
    this.identifier = identifier;
    this.type       = type;
    this.flags      = flags;

    // The fields are assigned before these checks, but a null identifier or type throws, so the
    // instance is never returned; flags are not validated.
    if (identifier == null)
      throw new IllegalArgumentException("The identifier parameter is null.");
    if (type == null)
      throw new IllegalArgumentException("The type parameter is null.");
  }

  public String getIdentifier() {
    return identifier;
  }

  public AsnType getType() {
    return type;
  }

  public int getFlags() {
    return flags;
  }

  /**
   * Only the two low bits count: flags 4 gives false, while flags 6 gives true.
   */
  public boolean hasFlags() {
    return (flags & (FLAG_PRIMARY | FLAG_SECONDARY)) != 0;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == null || !(obj instanceof TypedIdentifier))
      return false;
    final TypedIdentifier other = (TypedIdentifier)obj;
    return identifier.equals(other.identifier) && type.equals(other.type) && flags == other.flags;
  }

  @Override
  public int hashCode() {
    int result = identifier.hashCode();
    result += type.hashCode();
    result += flags;
    return result;
  }
}
