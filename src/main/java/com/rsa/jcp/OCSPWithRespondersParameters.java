package com.rsa.jcp;

import com.rsa.jsafe.provider.CacheInterface;
import java.util.List;

/**
 * OCSP checking by asking responders: the list of OCSPResponderConfigs, whether they override
 * or supplement the responders named in the certificates' authority information access, and a
 * cache for the responses (may be null).
 */
public class OCSPWithRespondersParameters extends OCSPParameters {

    private final List responderConfigurations;
    private final boolean overrideAIA;
    private final boolean supplementAIA;
    private final CacheInterface cache;

    /**
     * Builds the parameters with a null cache.
     */
    public OCSPWithRespondersParameters(List responderConfigurations, boolean overrideAIA, boolean supplementAIA) {
        this(responderConfigurations, overrideAIA, supplementAIA, null);
    }

    public OCSPWithRespondersParameters(List responderConfigurations, boolean overrideAIA, boolean supplementAIA,
            CacheInterface cache) {
        // The list is held, not copied, so changes the caller makes to it later show through
        // getResponderConfigurations.
        this.responderConfigurations = responderConfigurations;
        this.overrideAIA = overrideAIA;
        this.supplementAIA = supplementAIA;
        this.cache = cache;
    }

    public List getResponderConfigurations() {
        return responderConfigurations;
    }

    public boolean isOverrideAIAEnabled() {
        return overrideAIA;
    }

    public boolean isSupplementAIAEnabled() {
        return supplementAIA;
    }

    public CacheInterface getCache() {
        return cache;
    }
}
