package com.rsa.securidlib.tokenstorage;

/**
 * Marker for token metadata classes.
 */
public interface ITokenMetadataConstants {
}
