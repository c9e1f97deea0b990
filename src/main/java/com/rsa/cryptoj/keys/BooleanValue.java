/*
 * Stores an ASN.1 BOOLEAN as a one-byte ByteValue, writing -1 for true and 0 for false, and reads
 * any nonzero first byte back as true.
 */
package com.rsa.cryptoj.keys;

public final class BooleanValue extends ByteValue {
    private static final byte TRUE_BYTE = -1;
    private static final byte FALSE_BYTE = 0;

    public BooleanValue(BooleanType type, boolean value) {
        super(type, new byte[]{(byte)(value ? -1 : 0)});
    }

    /**
     * Takes already-encoded bytes as they stand; getBoolean, hashCode and toString each read the
     * first byte, so the array needs at least one.
     */
    BooleanValue(BooleanType type, byte[] bytes) {
        super(type, bytes);
    }

    public BooleanValue(boolean value) {
        this(BooleanType.INSTANCE, value);
    }

    @Override
    Asn1Value sameDefinition(AsnType type) {
        // Keeps the stored bytes but binds them to the given type.
        return new BooleanValue((BooleanType)type, this.bytes);
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other instanceof BooleanValue ? super.equals(other) : false;
    }

    public boolean getBoolean() {
        return this.bytes[0] != 0;
    }

    @Override
    public int hashCode() {
        return this.getBoolean() ? 1 : 0;
    }

    @Override
    public String toString() {
        return Boolean.toString(this.getBoolean());
    }
}
