/*
 * Picks a CMP message body object for a request type and gives it the security context before
 * returning it; each call builds a fresh object.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.cmp.CMPMessage;

public class MessageHandlerFactory {

    public static CmpExchange createHandler(SecurityContext config, CMPMessage.Type type) {
        CmpMessageBase handler;
        switch (type) {
            case INITIALIZATION_REQUEST:
                handler = new InitResponseBody();
                break;
            case CERTIFICATION_REQUEST:
                handler = new CertRepBody();
                break;
            case KEY_UPDATE_REQUEST:
                handler  = new KeyUpdateRequestBody();
                break;
            case REVOCATION_REQUEST:
                handler = new RevocationRequestBody();
                break;
            case CERTIFICATE_CONFIRM:
                handler = new CertConfirmBuilder();
                break;
            // Any type not listed, including response types, ends in an Error rather than a
            // checked exception.
            default:
                throw new Error("Invalid message type.");
        }
        handler.setConfig(config);
        return handler;
    }

}
