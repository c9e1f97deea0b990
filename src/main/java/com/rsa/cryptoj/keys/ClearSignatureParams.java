package com.rsa.cryptoj.keys;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Marker spec: handed to an engine's init (or asked for from parameters), it wipes the engine's
 * sensitive state instead of configuring it.
 */
public final class ClearSignatureParams implements AlgorithmParameterSpec {
}
