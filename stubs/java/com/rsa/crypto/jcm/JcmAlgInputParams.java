// Part of the stand-in for the separately shipped Java crypto module (JCM 6.25): the named-parameter bag.
package com.rsa.crypto.jcm;

import com.rsa.crypto.AlgInputParams;

import java.util.HashMap;
import java.util.Map;

final class JcmAlgInputParams implements AlgInputParams {
    private final Map<String, Object> values = new HashMap<String, Object>();

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object get(String name) {
        return values.get(name);
    }

    static Object get(Object params, String name) {
        return params instanceof AlgInputParams ? ((AlgInputParams) params).get(name) : null;
    }

    static int getInt(Object params, String name, int dflt) {
        Object v = get(params, name);
        return v instanceof Number ? ((Number) v).intValue() : dflt;
    }
}
