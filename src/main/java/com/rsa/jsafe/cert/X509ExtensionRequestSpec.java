package com.rsa.jsafe.cert;

/**
 * The X.509 extensions a certificate request asks for.
 */
public class X509ExtensionRequestSpec extends X509ExtensionSpec {

    /**
     * Adds nothing to X509ExtensionSpec; the type marks the extensions as requested.
     */
    public X509ExtensionRequestSpec() {
    }
}
