package com.rsa.jsafe.provider;

import com.rsa.cryptoj.keys.SecurityContext;

import java.security.Provider;
import java.util.List;

/**
 * Makes the JsafeJCE provider that the library itself uses for a context and its device list.
 */
public final class ProviderFactory {

    private ProviderFactory() {
    }

    public static Provider getProvider(SecurityContext context, List devices) {
        // Each call makes a new provider instance; nothing here registers it with Security.
        return new JsafeJCE(context, devices);
    }
}
