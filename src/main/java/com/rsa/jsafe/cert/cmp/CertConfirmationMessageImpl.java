package com.rsa.jsafe.cert.cmp;

import com.rsa.jsafe.cert.GeneralName;
import java.util.List;

/**
 * A certificate confirmation for the response to a request of a given type, answering that
 * response: sender and recipient, and the transaction ID and nonce taken from the response.
 */
public class CertConfirmationMessageImpl implements CertConfirmationMessage {

    private final Type messageTypeToConfirm;
    private final List certStatuses;
    private final GeneralName sender;
    private final GeneralName recipient;
    private final byte[] transactionID;
    private final byte[] recipientNonce;

    /**
     * The list and arrays are kept as given, not copied, so later changes by the caller show
     * through the getters.
     */
    public CertConfirmationMessageImpl(Type messageTypeToConfirm, List certStatuses, GeneralName sender,
            GeneralName recipient, byte[] transactionID, byte[] recipientNonce) {
        this.messageTypeToConfirm = messageTypeToConfirm;
        this.certStatuses = certStatuses;
        this.sender = sender;
        this.recipient = recipient;
        this.transactionID = transactionID;
        this.recipientNonce = recipientNonce;
    }

    /** Returns the type of the response whose certificates are confirmed. */
    public Type getMessageTypeToConfirm() {
        return messageTypeToConfirm;
    }

    public List getCertStatuses() {
        return certStatuses;
    }

    /**
     * Always CERTIFICATE_CONFIRM, whatever type is being confirmed; getMessageTypeToConfirm gives
     * that type.
     */
    public Type getMessageType() {
        return Type.CERTIFICATE_CONFIRM;
    }

    public GeneralName getSender() {
        return sender;
    }

    public GeneralName getRecipient() {
        return recipient;
    }

    /**
     * Key IDs, sender nonce, free text, general info and extra certificates are never set here and
     * always read as null.
     */
    public byte[] getSenderKeyID() {
        return null;
    }

    public byte[] getRecipientKeyID() {
        return null;
    }

    public byte[] getTransactionID() {
        return transactionID;
    }

    public byte[] getSenderNonce() {
        return null;
    }

    /**
     * The nonce taken from the response, so the authority can match this confirmation to it.
     */
    public byte[] getRecipientNonce() {
        return recipientNonce;
    }

    public List getFreeText() {
        return null;
    }

    public List getGeneralInfo() {
        return null;
    }

    public List getExtraCertificates() {
        return null;
    }
}
