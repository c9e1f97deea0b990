/*
 * Stores a library name, a token label and a pass phrase exactly as given and hands them back
 * unchanged. The pass phrase array is neither copied nor wiped here, so clearing the caller's
 * array also clears the one this spec returns.
 */
package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Opens a session on a PKCS #11 token: library, token label and pass phrase.
 */
public class PKCS11SessionParameterSpec implements AlgorithmParameterSpec {

    private final String libraryName;
    private final String tokenLabel;
    private final char[] passPhrase;

    public PKCS11SessionParameterSpec(String libraryName, String tokenLabel, char[] passPhrase) {
        this.libraryName = libraryName;
        this.tokenLabel = tokenLabel;
        this.passPhrase = passPhrase;
    }

    public String getLibraryName() {
        return libraryName;
    }

    public String getTokenLabel() {
        return tokenLabel;
    }

    public char[] getPassPhrase() {
        return passPhrase;
    }
}
