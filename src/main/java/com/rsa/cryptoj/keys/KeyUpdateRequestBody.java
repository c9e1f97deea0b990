package com.rsa.cryptoj.keys;

/**
 * Message body for key update messages: response type 8, body tag 7, no public key required; MAC and signature
 * are allowed.
 */
public class KeyUpdateRequestBody extends CmpCertRequestBase {

    @Override
    boolean requiresPublicKey() {
        return false;
    }

    @Override
    int getBodyTag()                 { return 7; }
    @Override
    boolean allowsMac()           { return true; }
    @Override
    boolean allowsSignature()     { return true; }
    @Override
    int getMessageType()          { return 8; }
}
