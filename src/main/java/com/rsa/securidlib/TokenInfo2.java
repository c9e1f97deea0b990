/*
 * Read-only accessors for a token's attributes, names, identifiers, seed, type and extra data; the
 * maps are raw HashMaps.
 */
package com.rsa.securidlib;

import java.util.HashMap;

public interface TokenInfo2
{

    public abstract HashMap getAttributes();

    public abstract String getDisplayName();

    public abstract String getSeed();

    public abstract String getDeviceId();

    public abstract String getTokenId();

    public abstract String getTokenType();

    public abstract HashMap getExtraData();
}
