package com.rsa.cryptoj.keys;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps the names a caller may give a named curve (the module's own name such as "P256", the NIST
 * form "P-256", the SEC 2 name "secp256r1", the X9.62 name "prime256v1" or the OID) to the name
 * the module knows. Unknown names give null.
 */
final class CurveNames
{
    private static final Map CURVES = buildCurves();

    private CurveNames()
    {
    }

    /**
     * Puts five upper-cased keys per curve, all mapping to the module name. For "P256" these are
     * P256, P-256, SECP256R1, 1.2.840.10045.3.1.7 and OID.1.2.840.10045.3.1.7.
     */
    private static void add(Map map, String name, String secName, String oid)
    {
        map.put(name.toUpperCase(Locale.ROOT), name);
        // A hyphen is put after the first letter, so "K163" gives "K-163".
        map.put((name.substring(0, 1) + "-" + name.substring(1)).toUpperCase(Locale.ROOT), name);
        map.put(secName.toUpperCase(Locale.ROOT), name);
        map.put(oid, name);
        map.put("OID." + oid, name);
    }

    private static Map buildCurves()
    {
        Map map = new HashMap();
        add(map, "P192", "secp192r1", "1.2.840.10045.3.1.1");
        add(map, "P224", "secp224r1", "1.3.132.0.33");
        add(map, "P256", "secp256r1", "1.2.840.10045.3.1.7");
        add(map, "P384", "secp384r1", "1.3.132.0.34");
        add(map, "P521", "secp521r1", "1.3.132.0.35");
        add(map, "K163", "sect163k1", "1.3.132.0.1");
        add(map, "B163", "sect163r2", "1.3.132.0.15");
        add(map, "K233", "sect233k1", "1.3.132.0.26");
        add(map, "B233", "sect233r1", "1.3.132.0.27");
        add(map, "K283", "sect283k1", "1.3.132.0.16");
        add(map, "B283", "sect283r1", "1.3.132.0.17");
        add(map, "K409", "sect409k1", "1.3.132.0.36");
        add(map, "B409", "sect409r1", "1.3.132.0.37");
        add(map, "K571", "sect571k1", "1.3.132.0.38");
        add(map, "B571", "sect571r1", "1.3.132.0.39");
        // X9.62 names exist only for these two curves.
        map.put("PRIME192V1", "P192");
        map.put("PRIME256V1", "P256");
        return map;
    }

    static String lookup(String name)
    {
        // The input is upper-cased, so every lookup ignores case. OID keys hold no letters, so
        // they still match.
        return name == null ? null : (String) CURVES.get(name.toUpperCase(Locale.ROOT));
    }

    static String lookupCurve(String name)
    {
        return lookup(name);
    }

    static String toInternalName(String name)
    {
        return lookup(name);
    }
}
