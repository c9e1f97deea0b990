package com.rsa.jsafe.cert.cmp;

/**
 * Where and how CMP messages are sent to a certificate authority.
 */
public abstract class CMPServerConfig {

    /**
     * Abstract with a protected constructor, so a config is always a subclass instance.
     */
    protected CMPServerConfig() {
    }
}
