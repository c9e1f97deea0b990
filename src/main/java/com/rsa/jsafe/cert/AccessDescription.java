package com.rsa.jsafe.cert;

/**
 * An access description of the authority or subject information access extension.
 */
public class AccessDescription {

    private final ObjectID accessMethod;
    private final GeneralName accessLocation;

    public AccessDescription(ObjectID accessMethod, GeneralName accessLocation) {
        this.accessMethod = accessMethod;
        this.accessLocation = accessLocation;
    }

    public ObjectID getAccessMethod() {
        return accessMethod;
    }

    /** Returns the DER encoding of SEQUENCE { accessMethod, accessLocation }. */
    public byte[] getEncoded() {
        // The method is written as an OBJECT IDENTIFIER built from its dotted text. The location's
        // encoding goes in unchanged.
        return Der.tlv(0x30, Der.oid(accessMethod.toString()), accessLocation.getEncoded());
    }
}
