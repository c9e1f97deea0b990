package com.rsa.jsafe.cert.crmf;

/**
 * Archives a private key the authority regenerates from the given DER parameters.
 */
public class ArchiveFromParameters extends ArchiveOptions {

    private final byte[] keyGenParameters;

    /**
     * The parameters are kept as raw DER bytes, neither parsed nor copied.
     */
    public ArchiveFromParameters(byte[] keyGenParameters) {
        this.keyGenParameters = keyGenParameters;
    }

    public byte[] getKeyGenParameters() {
        return keyGenParameters;
    }
}
