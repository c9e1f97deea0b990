package com.rsa.jsafe.provider;

import com.rsa.cryptoj.keys.AlgorithmEntry;
import com.rsa.cryptoj.keys.AlgorithmRegistry;
import com.rsa.cryptoj.keys.CryptoService;
import com.rsa.cryptoj.keys.SecurityContext;
import com.rsa.cryptoj.keys.VersionInfo;

import java.security.Provider;
import java.util.Iterator;
import java.util.List;

/**
 * Hands out a JsafeJCE provider whose services run in the given context on the given devices,
 * for engines (AlgorithmParameters, ...) that must match the module an object came from.
 */
public final class ProviderSelector {

    private ProviderSelector() {
    }

    public static Provider select(final SecurityContext context, final List deviceTypes) {
        return new Provider("JsafeJCE", VersionInfo.getVersionNumber(),
                VersionInfo.getProductName() + " JsafeJCE Security Provider") {
            private static final long serialVersionUID = 1L;

            {
                for (Iterator it = AlgorithmRegistry.getEntries().iterator(); it.hasNext();) {
                    putService(new CryptoService(this, (AlgorithmEntry) it.next(), context, deviceTypes, null));
                }
            }
        };
    }
}
