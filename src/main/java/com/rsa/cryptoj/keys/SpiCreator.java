/*
 * Contract for registry entries: builds one service instance from an optional argument, a context,
 * options and a crypto module.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.security.InvalidAlgorithmParameterException;
import java.util.List;

interface SpiCreator {
    Object create(Object argument, SecurityContext context, List options, CryptoModule module) throws InvalidAlgorithmParameterException;
}
