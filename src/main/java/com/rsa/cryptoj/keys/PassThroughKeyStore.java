/*
 * A PKCS#12 key store whose normalizeAlias override returns each alias unchanged, so aliases are
 * kept exactly as given.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class PassThroughKeyStore extends Pkcs12KeyStore2
{
    public PassThroughKeyStore(final SecurityContext config, final List providers) {
        super(config, providers);
    }

    @Override
    protected String normalizeAlias(final String alias) {
        return alias;
    }
}
