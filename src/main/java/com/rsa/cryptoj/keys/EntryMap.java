/*
 * Stores entries in a HashMap, passing every alias through the owning store's normalizeAlias
 * before get, put or remove. As a result, all alias lookups use the same key form.
 */
package com.rsa.cryptoj.keys;

import java.util.HashMap;

class EntryMap extends HashMap {
    final Pkcs12KeyStore2 owner;

    EntryMap(Pkcs12KeyStore2 idx) {
        this.owner = idx;
    }

    public StoreEntry getEntry(String alias) {
        return (StoreEntry) super.get(this.owner.normalizeAlias(alias));
    }

    public StoreEntry putEntry(String alias, StoreEntry entry) {
        return (StoreEntry) super.put(this.owner.normalizeAlias(alias), entry);
    }

    public StoreEntry removeEntry(String alias) {
        return (StoreEntry) super.remove(this.owner.normalizeAlias(alias));
    }

    /**
     * Generic Map puts are routed through alias normalization too. A non-String key or a
     * non-StoreEntry value throws ClassCastException.
     */
    @Override // java.util.HashMap, java.util.AbstractMap, java.util.Map
    public Object put(Object key, Object value) {
        return putEntry((String) key, (StoreEntry) value);
    }
}
