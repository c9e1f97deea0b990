package com.rsa.jsafe.cert;

import com.rsa.cryptoj.keys.Asn1Util;
import com.rsa.cryptoj.keys.Asn1Value;
import java.math.BigInteger;
import java.util.List;

/**
 * The authority key identifier extension: a key identifier, and/or the issuer names and serial
 * number of the issuer's certificate. Each part may be null.
 */
public class AuthorityKeyIdentifier {

    private final byte[] keyIdentifier;
    private final List issuerNames;
    private final BigInteger issuerSerialNum;

    public AuthorityKeyIdentifier(byte[] keyIdentifier, List issuerNames, BigInteger issuerSerialNum) {
        this.keyIdentifier = keyIdentifier;
        this.issuerNames = issuerNames;
        this.issuerSerialNum = issuerSerialNum;
    }

    public byte[] getKeyIdentifier() {
        return keyIdentifier;
    }

    public BigInteger getIssuerSerialNum() {
        return issuerSerialNum;
    }

    /** Returns the extension value as an ASN.1 AuthorityKeyIdentifier. */
    public Asn1Value getASN1Value() {
        // An absent part stays null. Der.tlv skips nulls, so that part is left out of the
        // SEQUENCE.
        byte[] id = (keyIdentifier == null) ? null : Der.tlv(0x80, keyIdentifier);
        // The parts use implicit context tags: [0] primitive for the key id, [1] constructed for
        // the names, [2] primitive for the serial.
        byte[] names = (issuerNames == null) ? null : Der.tlv(0xa1, GeneralName.encodeAll(issuerNames));
        // toByteArray gives minimal two's-complement content, e.g. 128 becomes 00 80.
        byte[] serial = (issuerSerialNum == null) ? null : Der.tlv(0x82, issuerSerialNum.toByteArray());
        // The DER is built here and then decoded to return a structured value.
        return Asn1Util.decode("AuthorityKeyIdentifier", Der.tlv(0x30, id, names, serial), 0);
    }
}
