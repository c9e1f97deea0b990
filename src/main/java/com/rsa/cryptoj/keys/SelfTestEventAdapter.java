/*
 * Bridges self-test notifications between two listener interfaces. Each callback copies the
 * event's id and name into a new event of the delegate's type and forwards it.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.SelfTestEvent;

public class SelfTestEventAdapter implements com.rsa.crypto.SelfTestEventListener {
    private com.rsa.jsafe.crypto.SelfTestEventListener delegate;
    
    public SelfTestEventAdapter(com.rsa.jsafe.crypto.SelfTestEventListener l) {
        delegate = l;
    }

    /**
     * The methods synchronize on the adapter, so one adapter forwards a single event at a time.
     */
    public synchronized void failed(SelfTestEvent e) {
        delegate.failed(new com.rsa.jsafe.crypto.SelfTestEvent(e.getTestId(), e.getTestName()));
    }

    public synchronized void finished(SelfTestEvent e) {
        delegate.finished(new com.rsa.jsafe.crypto.SelfTestEvent(e.getTestId(), e.getTestName()));
    }

    public synchronized void passed(SelfTestEvent e) {
        delegate.passed(new com.rsa.jsafe.crypto.SelfTestEvent(e.getTestId(), e.getTestName()));
    }

    public synchronized void started(SelfTestEvent e) {
        delegate.started(new com.rsa.jsafe.crypto.SelfTestEvent(e.getTestId(), e.getTestName()));
    }

}
