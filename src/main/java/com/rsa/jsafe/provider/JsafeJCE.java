package com.rsa.jsafe.provider;

import com.rsa.cryptoj.keys.AlgorithmEntry;
import com.rsa.cryptoj.keys.AlgorithmRegistry;
import com.rsa.cryptoj.keys.CipherProvider;
import com.rsa.cryptoj.keys.CryptoService;
import com.rsa.cryptoj.keys.SecurityContext;
import com.rsa.cryptoj.keys.VersionInfo;

import java.security.Provider;
import java.util.Iterator;
import java.util.List;

/**
 * The JCA provider "JsafeJCE": one service for each entry of the algorithm registry, creating its
 * SPI on a list of devices.
 */
public final class JsafeJCE extends Provider {

    private static final long serialVersionUID = 1L;

    /**
     * The provider on the allowed devices; each service takes the global context when it creates
     * its SPI.
     */
    public JsafeJCE() {
        // A null context makes each service take the global context when it creates its SPI.
        this(null, CipherProvider.allowed);
    }

    /**
     * A provider bound to a context and a device priority list.
     */
    JsafeJCE(SecurityContext context, List devices) {
        super("JsafeJCE", VersionInfo.getVersionNumber(), VersionInfo.getProductName() + " JsafeJCE Security Provider");
        // One service per registry entry, in registry order. Provider.putService replaces an
        // earlier service with the same type and algorithm.
        for (Iterator it = AlgorithmRegistry.getEntries().iterator(); it.hasNext();) {
            putService(new CryptoService(this, (AlgorithmEntry) it.next(), context, devices, null));
        }
    }
}
