package com.rsa.crypto;

/**
 * Each callback gets the event naming the self-test concerned.
 */
public interface SelfTestEventListener {
    void started(SelfTestEvent event);

    void passed(SelfTestEvent event);

    void failed(SelfTestEvent event);

    void finished(SelfTestEvent event);
}
