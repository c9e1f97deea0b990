package com.rsa.crypto;

/**
 * getTestId and getTestName identify which self-test an event reports.
 */
public interface SelfTestEvent {
    int getTestId();

    String getTestName();
}
