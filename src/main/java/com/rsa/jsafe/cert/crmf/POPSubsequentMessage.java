package com.rsa.jsafe.cert.crmf;

/**
 * Possession is proven in a later message: by decrypting the certificate issued encrypted, or by
 * a challenge-response.
 */
public class POPSubsequentMessage extends POPPrivateKeySpec {

    /** The later message, in the order of their numbers. */
    public enum MessageType {
        ENCRYPTED_CERT, CHALLENGE_RESPONSE
    }

    private final MessageType messageType;

    public POPSubsequentMessage(KeyType keyType, MessageType messageType) {
        super(keyType);
        this.messageType = messageType;
    }

    public MessageType getMessageType() {
        return messageType;
    }
}
