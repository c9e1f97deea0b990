package com.rsa.cryptoj.keys;

/**
 * Message body for certification messages: response type 3, body tag 2, no public key required; both MAC and
 * signature are allowed.
 */
public class CertRepBody extends CmpCertRequestBase {

    @Override
    boolean requiresPublicKey() {
        return false;
    }
    @Override
    int getBodyTag()                 { return 2; }
    @Override
    boolean allowsMac()           { return true;  }
    @Override
    boolean allowsSignature()     { return true; }
    @Override
    int getMessageType() { return 3; }
}
