package com.rsa.jsafe;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The serialized form of a JSAFE private key: its BER encoding, read back into a key on the Java
 * device.
 */
@Deprecated
public final class JSAFE_SerializedPrivateKey implements Serializable {

    private final byte[] keyBer;

    public JSAFE_SerializedPrivateKey(byte[] keyBer) {
        this.keyBer = keyBer;
    }

    /**
     * On deserialization this holder is replaced by a key decoded from offset 0 of keyBer. The key
     * is always rebuilt on the "Java" device.
     */
    private Object readResolve() throws ObjectStreamException {
        try {
            return JSAFE_PrivateKey.getInstance(keyBer, 0, "Java");
        } catch (JSAFE_Exception e) {
            // Only the message of the decode failure survives. The JSAFE_Exception is not kept as
            // the cause.
            throw new InvalidObjectException(e.getMessage());
        }
    }
}
