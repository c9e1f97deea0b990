package com.rsa.jsafe.crypto;

/**
 * Receives the events of the crypto module's self-tests: a test started, passed or failed, and
 * the self-tests finished.
 */
public interface SelfTestEventListener {

    void started(SelfTestEvent event);

    void passed(SelfTestEvent event);

    void failed(SelfTestEvent event);

    /**
     * Marks the end of all the self-tests, not of a single test.
     */
    void finished(SelfTestEvent event);
}
