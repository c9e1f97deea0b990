/*
 * Returns the JsafeJCE security provider; the private constructor keeps the class from being
 * instantiated.
 */
package com.rsa.fips;

import com.rsa.jsafe.provider.JsafeJCE;

import java.security.Provider;

/**
 * Hands out the JsafeJCE provider.
 */
public final class ProviderLocator {

    private ProviderLocator() {
    }

    public static Provider createProvider() {
        // Each call builds a new provider instance, not a shared one.
        return new JsafeJCE();
    }
}
