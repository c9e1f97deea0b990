package com.rsa.crypto;

/**
 * A key confirmation scheme of a crypto module.
 */
public interface KeyConfirmation {
}
