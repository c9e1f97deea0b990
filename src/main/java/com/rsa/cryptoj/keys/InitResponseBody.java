package com.rsa.cryptoj.keys;

/**
 * Message body for initialization messages: response type 1, body tag 0, a public key required, and MAC protection
 * only.
 */
public class InitResponseBody extends CmpCertRequestBase {

    @Override
    boolean requiresPublicKey() {
        return true;
    }

    @Override
    int getBodyTag() {
        return 0;
    }

    @Override
    boolean allowsMac() {
        return true;
    }

    @Override
    boolean allowsSignature() {
        return false;
    }

    @Override
    int getMessageType() {
        return 1;
    }
}
