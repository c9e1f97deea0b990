package com.rsa.jsafe.crypto;

/**
 * A self-test event of the crypto module as the library reports it to a SelfTestEventListener:
 * the id and the name of the test.
 */
public class SelfTestEvent {

    private final int testId;
    private final String testName;

    public SelfTestEvent(int testId, String testName) {
        // The fields are final, so an event never changes after it is built.
        this.testId = testId;
        this.testName = testName;
    }

    public int getTestId() {
        return testId;
    }

    public String getTestName() {
        return testName;
    }
}
