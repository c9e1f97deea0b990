package com.rsa.cryptoj.keys;

/**
 * Message body for key update messages: type 8, salt 7, with no sender nonce; MAC and signature
 * are allowed.
 */
public class KeyUpdateRequestBody extends CmpCertRequestBase {

    @Override
    boolean generateSenderNonce() {
        return false;
    }

    @Override
    int newSalt()                 { return 7; }
    @Override
    boolean allowsMac()           { return true; }
    @Override
    boolean allowsSignature()     { return true; }
    @Override
    int getMessageType()          { return 8; }
}
