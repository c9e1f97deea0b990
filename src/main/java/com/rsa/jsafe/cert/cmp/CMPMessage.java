package com.rsa.jsafe.cert.cmp;

import com.rsa.jsafe.cert.GeneralName;
import java.util.List;

/**
 * A CMP message (RFC 4210): its type and its header fields. A field not set is null.
 */
public interface CMPMessage {

    /** The message types, in the order of the PKIBody choices. */
    enum Type {
        /**
         * Keep this order in step with the PKIBody choices; inserting or moving a value shifts
         * every later ordinal.
         */
        INITIALIZATION_REQUEST, INITIALIZATION_RESPONSE, CERTIFICATION_REQUEST, CERTIFICATION_RESPONSE,
        KEY_UPDATE_REQUEST, KEY_UPDATE_RESPONSE, REVOCATION_REQUEST, REVOCATION_RESPONSE, CONFIRMATION,
        ERROR_MESSAGE, CERTIFICATE_CONFIRM
    }

    Type getMessageType();

    GeneralName getSender();

    GeneralName getRecipient();

    byte[] getSenderKeyID();

    byte[] getRecipientKeyID();

    byte[] getTransactionID();

    /**
     * In RFC 4210 the sender nonce of a message comes back as the recipient nonce of the answer to
     * it.
     */
    byte[] getSenderNonce();

    byte[] getRecipientNonce();

    /** Returns the free text as a list of Strings. */
    List getFreeText();

    /** Returns the general information as a list of DER InfoTypeAndValue encodings. */
    List getGeneralInfo();

    /** Returns the extra certificates as a list of Certificates. */
    List getExtraCertificates();
}
