/*
 * Represents a CMP confirmation response; all parsing is left to BaseCmpResponse, and the class
 * only reports the CONFIRMATION type.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.cmp.CMPMessage;
import com.rsa.jsafe.cert.cmp.ConfirmationMessage;

public class ConfirmationMessageImpl extends BaseCmpResponse implements ConfirmationMessage {

    public ConfirmationMessageImpl(SecurityContext hContext, Asn1Value root, byte[] dump) {
        super(hContext, root, dump);
    }

    @Override
    public CMPMessage.Type getMessageType() {
        return CMPMessage.Type.CONFIRMATION;
    }


}
