/*
 * Holds the fields of one EncryptedValue as set by a caller, each starting null. Each algorithm is
 * set as an object ID together with its DER parameters in one call, so the two stay paired. Byte
 * arrays are stored and returned as the same references, so a caller that changes an array
 * afterwards changes what this object holds.
 */
package com.rsa.jsafe.cert.crmf;

import com.rsa.jsafe.cert.ObjectID;

/**
 * An EncryptedValue (RFC 4211): the encrypted value and, each optional, the intended, symmetric
 * and key algorithms (with DER parameters), the encrypted symmetric key and the value hint.
 */
public class EncryptedValue {

    private ObjectID intendedAlgObjectID;
    private byte[] intendedAlgParams;
    private ObjectID symmetricAlgObjectID;
    private byte[] symmetricAlgParams;
    private ObjectID keyAlgObjectID;
    private byte[] keyAlgParams;
    private byte[] encryptedSymmKey;
    private byte[] valueHint;
    /**
     * The one field the class doc does not call optional; all others may stay null.
     */
    private byte[] encryptedValue;

    public EncryptedValue() {
    }

    /**
     * Replaces both the identifier and its parameters; a null params with an OID records that
     * algorithm without parameters.
     */
    public void setIntendedAlg(ObjectID oid, byte[] params) {
        this.intendedAlgObjectID = oid;
        this.intendedAlgParams = params;
    }

    public ObjectID getIntendedAlgObjectID() {
        return intendedAlgObjectID;
    }

    public byte[] getIntendedAlgParams() {
        return intendedAlgParams;
    }

    /**
     * Names the algorithm that encrypted encryptedValue with the key carried in encryptedSymmKey.
     */
    public void setSymmetricAlg(ObjectID oid, byte[] params) {
        this.symmetricAlgObjectID = oid;
        this.symmetricAlgParams = params;
    }

    public ObjectID getSymmetricAlgObjectID() {
        return symmetricAlgObjectID;
    }

    public byte[] getSymmetricAlgParams() {
        return symmetricAlgParams;
    }

    public void setKeyAlg(ObjectID oid, byte[] params) {
        this.keyAlgObjectID = oid;
        this.keyAlgParams = params;
    }

    public ObjectID getKeyAlgObjectID() {
        return keyAlgObjectID;
    }

    public byte[] getKeyAlgParams() {
        return keyAlgParams;
    }

    public void setEncryptedSymmetricKey(byte[] encryptedSymmKey) {
        this.encryptedSymmKey = encryptedSymmKey;
    }

    public byte[] getEncryptedSymmKey() {
        return encryptedSymmKey;
    }

    public void setValueHint(byte[] valueHint) {
        this.valueHint = valueHint;
    }

    public byte[] getValueHint() {
        return valueHint;
    }

    public void setEncryptedValue(byte[] encryptedValue) {
        this.encryptedValue = encryptedValue;
    }

    public byte[] getEncryptedValue() {
        return encryptedValue;
    }
}
