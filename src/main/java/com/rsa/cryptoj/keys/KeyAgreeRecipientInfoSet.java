package com.rsa.cryptoj.keys;

import java.util.Collection;

/**
 * The recipients of one KeyAgreeRecipientInfo. Key agreement recipients are not supported: the
 * constructor refuses them as an unsupported key management algorithm, which the recipient
 * parser records before it goes on with the other recipients.
 */
final class KeyAgreeRecipientInfoSet {

    KeyAgreeRecipientInfoSet(Asn1Value recipientInfo, SecurityContext context) throws CMSFailureException {
        // Always throws, so no instance exists and getRecipientInfos is never reached on one.
        throw new CMSFailureException("Unsupported key management algorithm: key agreement");
    }

    Collection getRecipientInfos() {
        throw new IllegalStateException();
    }
}
