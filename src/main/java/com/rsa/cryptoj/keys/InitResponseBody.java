package com.rsa.cryptoj.keys;

/**
 * Message body for initialization messages: type 1, salt 0, a new sender nonce, and MAC protection
 * only.
 */
public class InitResponseBody extends CmpCertRequestBase {

    @Override
    boolean generateSenderNonce() {
        return true;
    }

    @Override
    int newSalt() {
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
