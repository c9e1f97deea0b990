package com.rsa.jsafe.cert;

import java.util.Arrays;
import java.util.List;

/**
 * A GeneralName held as its DER encoding. The type is the context tag of the CHOICE.
 */
public class GeneralName {

    /** The GeneralName choices, in the order of their context tags [0]..[8]. */
    public enum Type {
        OTHER_NAME, RFC822_NAME, DNS_NAME, X400_ADDRESS, DIRECTORY_NAME, EDI_PARTY_NAME,
        UNIFORM_RESOURCE_ID, IP_ADDRESS, REGISTERED_ID
    }

    private final byte[] encoded;

    public GeneralName(byte[] encoded) {
        // Copied on the way in and on the way out, so the held encoding cannot be changed from
        // outside.
        this.encoded = encoded.clone();
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }

    /** The DER encodings of the GeneralName entries of the list, in order. */
    public static byte[][] encodeAll(List generalNames) {
        byte[][] encodings = new byte[generalNames.size()][];
        for (int i = 0; i < encodings.length; i++) {
            // Every entry must be a GeneralName, or the cast throws ClassCastException.
            encodings[i] = ((GeneralName) generalNames.get(i)).getEncoded();
        }
        return encodings;
    }

    public Type getType() {
        // The low five bits of the first byte give the tag number used as the index; 0xA4 gives 4,
        // DIRECTORY_NAME. A number above 8 has no Type.
        return Type.values()[encoded[0] & 0x1f];
    }

    public boolean equals(Object o) {
        // Equal only when the encodings match byte for byte.
        return (o instanceof GeneralName) && Arrays.equals(encoded, ((GeneralName) o).encoded);
    }

    public int hashCode() {
        return Arrays.hashCode(encoded);
    }
}
