package com.rsa.cryptoj.keys;

/**
 * Message body for certification messages: type 3, salt 2, with no sender nonce; both MAC and
 * signature are allowed.
 */
public class CertRepBody extends CmpCertRequestBase {

    @Override
    boolean generateSenderNonce() {
        return false;
    }
    @Override
    int newSalt()                 { return 2; }
    @Override
    boolean allowsMac()           { return true;  }
    @Override
    boolean allowsSignature()     { return true; }
    @Override
    int getMessageType() { return 3; }
}
