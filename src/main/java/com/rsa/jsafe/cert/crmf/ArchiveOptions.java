package com.rsa.jsafe.cert.crmf;

/**
 * How the private key of a CRMF request is to be archived.
 */
public abstract class ArchiveOptions {

    /**
     * Abstract with a protected constructor, so instances are always subclasses.
     */
    protected ArchiveOptions() {
    }
}
