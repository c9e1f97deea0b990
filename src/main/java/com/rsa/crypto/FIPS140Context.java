package com.rsa.crypto;

/**
 * The FIPS 140 mode and role a module is created for.
 */
public interface FIPS140Context {
}
