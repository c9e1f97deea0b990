package com.rsa.cryptoj.keys;

import java.io.File;

/**
 * Finds the separately shipped FIPS 140 module off Android. No such module jar ships with this
 * build: the Java module is on the class path, not FIPS 140 validated, so no jar is located and
 * FIPS mode stays off.
 */
final class ModuleLocator {
    private ModuleLocator() {
    }

    static File locateJar() {
        return null;
    }

    static boolean hasEmbeddedModule() {
        // Always false here, since locateJar always returns null.
        return locateJar() != null;
    }
}
