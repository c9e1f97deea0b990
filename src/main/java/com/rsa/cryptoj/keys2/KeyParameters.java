package com.rsa.cryptoj.keys2;

/**
 * The algorithm parameters of a key specification.
 */
public interface KeyParameters {
}
