/*
 * Looks up CMS content-cipher entries and encodes their parameters. Four static maps are built
 * once at class initialization: OID to AlgorithmInfo, transformation-plus-key-size string to
 * AlgorithmInfo, key-algorithm OID to key size in bits, and upper-case cipher name to OID.
 * findByTransform serves every transformation from its map except RC2, for which it makes a fresh
 * entry with the requested key size. toAlgorithmIdentifier turns an OID and a parameter spec into
 * an ASN.1 AlgorithmIdentifier, choosing the parameter encoding by the spec's class.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.provider.CCMParameterSpec;
import com.rsa.jsafe.provider.GCMParameterSpec;

import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

public class AlgorithmTable {

    private static final String RC2_CBC_TRANSFORM = "RC2/CBC/PKCS5Padding";
    private static final String DES_CBC_TRANSFORM = "DES/CBC/PKCS5Padding";
    private static final String DESEDE_CBC_TRANSFORM = "DESede/CBC/PKCS5Padding";
    private static final String AES_CBC_TRANSFORM = "AES/CBC/PKCS5Padding";
    private static final String AES_GCM_TRANSFORM = "AES/GCM/NoPadding";
    private static final String AES_CCM_TRANSFORM = "AES/CCM/NoPadding";
    private static final String RC2_ALG = "RC2";
    private static final String DES_ALG = "DES";
    private static final String DESEDE_ALG = "DESede";
    private static final String AES_ALG = "AES";
    private static final String NO_PADDING = "NoPadding";
    private static final String PKCS5_PADDING = "PKCS5Padding";
    private static final String CBC_MODE = "CBC";
    private static final String GCM_MODE = "GCM";
    private static final String CCM_MODE = "CCM";
    private static final String RC2_PARAM_ERROR = "Invalid RC2 parameters";

    /**
     * Each array holds algorithm, mode and padding in that order and is stored by reference in
     * every AlgorithmInfo built from it, so a write to one slot, such as setMode's write to index
     * 1, reaches all those entries.
     */
    static final String[] RC2_PARAM_PARTS = {RC2_ALG, CBC_MODE, PKCS5_PADDING};
    static final String[] DES_PARAM_PARTS = {DES_ALG, CBC_MODE, PKCS5_PADDING};
    static final String[] DESEDE_PARAM_PARTS = {DESEDE_ALG, CBC_MODE, PKCS5_PADDING};
    static final String[] AES_CBC_PARAM_PARTS = {AES_ALG, CBC_MODE, PKCS5_PADDING};
    static final String[] AES_GCM_PARAM_PARTS = {AES_ALG, GCM_MODE, NO_PADDING};
    static final String[] AES_CCM_PARAM_PARTS = {AES_ALG, CCM_MODE, NO_PADDING};
    /**
     * Raw maps filled once during class initialization and only read afterwards; a lookup of an
     * absent key gives null.
     */
    private static final Map ALGORITHM_BY_OID = buildOidMap();
    private static final Map ALGORITHM_BY_TRANSFORM = buildTransformMap();
    private static final Map KEY_SIZE_BY_OID = buildKeySizeMap();
    private static final Map OID_BY_NAME = buildOidByNameMap();

    /**
     * The nonce is used only when params is a GCMParameterSpec; other spec types take their bytes
     * from the spec itself. The result is an AlgorithmIdentifier built from the OID value and the
     * encoded parameters.
     */
    public static Asn1Value toAlgorithmIdentifier(ObjectIdentifier2 algorithmOid,
                                                  AlgorithmParameterSpec params, byte[] nonce) {

        Asn1Value paramsEnc = encodeParameters(params, nonce);

        return Asn1Util.build("AlgorithmIdentifier", new Object[]{algorithmOid.getValue(), paramsEnc});
    }


    /**
     * Chooses the encoding by the spec's class: no spec gives ASN.1 NULL, an IV spec an OCTET
     * STRING of the IV, and GCM or CCM a parameters sequence of nonce and tag length. A spec of
     * any other class gives null.
     */
    private static Asn1Value encodeParameters(AlgorithmParameterSpec params, byte[] nonce) {

        Asn1Value result = null;

        if (params == null) {
            result = new Asn1Null();
        } else if (params instanceof IvParameterSpec) {

            byte[] iv = ((IvParameterSpec) params).getIV();
            result = Asn1Util.build((AsnType) OctetStringType.INSTANCE, (Object) iv);
        } else if (params instanceof RC2ParameterSpec) {
            // RC2 parameters are encoded by Rc2Parameters and then decoded back with AnyTag into a
            // generic ASN.1 value so they can sit inside the AlgorithmIdentifier; any failure
            // surfaces as an unchecked RuntimeException.
            Rc2Parameters paramEncoder = new Rc2Parameters();

            byte[] paramBytes;

            try {
                paramEncoder.engineInit(params);
                paramBytes = paramEncoder.engineGetEncoded(null);
            } catch (Exception exception) {
                throw new RuntimeException();
            }

            result = Asn1Util.decode(AnyTag.INSTANCE, paramBytes);
        } else if (params instanceof GCMParameterSpec) {
            // The nonce comes from the method argument, not from the spec, so a caller encoding
            // GCM must pass the nonce actually used.
            int tagSize = ((GCMParameterSpec) params).getTagLength();

            Asn1Value nonceEnc = Asn1Util.build((AsnType) OctetStringType.INSTANCE, (Object) nonce);

            result = Asn1Util.build("GCMParameters", new Object[]{nonceEnc, Integer.valueOf(tagSize)});
        } else if (params instanceof CCMParameterSpec) {
            CCMParameterSpec ccmParms = (CCMParameterSpec) params;

            // Unlike the GCM branch, both the nonce and the MAC length are read from the spec, and
            // the nonce argument is ignored.
            byte[] ccmNonce = ccmParms.getNonce();
            int ccmTagSize = ccmParms.getMacLength();

            Asn1Value nonceEnc = Asn1Util.build((AsnType) OctetStringType.INSTANCE, (Object) ccmNonce);

            result = Asn1Util.build("CCMParameters", new Object[]{nonceEnc, Integer.valueOf(ccmTagSize)});
        }

        return result;
    }

    /**
     * Returns the shared entry, or null for an OID not listed; the DES_EDE_CBC OID always gives
     * the 192-bit DESede entry.
     */
    public static AlgorithmInfo findByOid(ObjectIdentifier2 oid) {
        return (AlgorithmInfo) ALGORITHM_BY_OID.get(oid);
    }

    /**
     * A null name gives null. Other names are looked up with the size appended:
     * "AES/GCM/NoPadding" with 256 looks up "AES/GCM/NoPadding256" and returns AES_GCM_256, size 0
     * returns the 128-bit entry, and an unlisted size such as 64 returns null. RC2 entries come
     * back new, so setting their size does not touch RC2_CBC.
     */
    public static AlgorithmInfo findByTransform(String transformName, int keySize) throws
                                                                                  CMSException {
        AlgorithmInfo result = null;

        if (transformName != null) {
            // RC2 has a variable key length, so it is matched on the transformation alone and each
            // caller gets its own entry. setKeySize checks the range and may throw.
            if (transformName.equals(RC2_CBC_TRANSFORM)) {
                result = new AlgorithmInfo("RC2", RC2_PARAM_PARTS, 128, 8,
                        ParamSpecFactory.RC2_CBC_PKCS5_PARAM_SPEC, ObjectIdentifier.RC2_CBC);
                result.setKeySize(keySize);
            } else {
                StringBuilder transform = new StringBuilder().append(transformName).append(keySize);
                result = (AlgorithmInfo) ALGORITHM_BY_TRANSFORM.get(transform.toString());
            }
        }
        return result;
    }

    /**
     * The name is upper-cased first, so matching ignores case ("rsa" finds RSA) and each key in
     * the name map must be upper case; a null name throws NullPointerException, and an unknown one
     * gives null.
     */
    public static ObjectIdentifier2 findOidByName(String name) {
        return (ObjectIdentifier2) OID_BY_NAME.get(name.toUpperCase());
    }

    /**
     * Unboxes the stored size, so an OID not in the key-size map throws NullPointerException
     * instead of returning a value.
     */
    public static int keySizeOf(ObjectIdentifier2 oid) {
        return ((Integer) KEY_SIZE_BY_OID.get(oid)).intValue();
    }

    // Keys are the transformation followed by the key size; a size of 0 selects the default.
    private static Map buildTransformMap() {
        Map map = new HashMap();

        map.put("AES/CBC/PKCS5Padding0", AlgorithmInfo.AES_CBC_128);

        map.put("AES/CBC/PKCS5Padding128", AlgorithmInfo.AES_CBC_128);

        map.put("AES/CBC/PKCS5Padding192", AlgorithmInfo.AES_CBC_192);

        map.put("AES/CBC/PKCS5Padding256", AlgorithmInfo.AES_CBC_256);

        map.put("AES/GCM/NoPadding0", AlgorithmInfo.AES_GCM_128);

        map.put("AES/GCM/NoPadding128", AlgorithmInfo.AES_GCM_128);

        map.put("AES/GCM/NoPadding192", AlgorithmInfo.AES_GCM_192);

        map.put("AES/GCM/NoPadding256", AlgorithmInfo.AES_GCM_256);

        map.put("AES/CCM/NoPadding0", AlgorithmInfo.AES_CCM_128);

        map.put("AES/CCM/NoPadding128", AlgorithmInfo.AES_CCM_128);

        map.put("AES/CCM/NoPadding192", AlgorithmInfo.AES_CCM_192);

        map.put("AES/CCM/NoPadding256", AlgorithmInfo.AES_CCM_256);

        // For DESede a size of 0 selects the 192-bit entry, while 128 selects the 128-bit one; DES
        // below accepts only 0 and 64.
        map.put("DESede/CBC/PKCS5Padding0", AlgorithmInfo.DESEDE_CBC_192);

        map.put("DESede/CBC/PKCS5Padding128", AlgorithmInfo.DESEDE_CBC_128);

        map.put("DESede/CBC/PKCS5Padding192", AlgorithmInfo.DESEDE_CBC_192);

        map.put("DES/CBC/PKCS5Padding0", AlgorithmInfo.DES_CBC);

        map.put("DES/CBC/PKCS5Padding64", AlgorithmInfo.DES_CBC);

        map.put("RC2/CBC/PKCS5Padding", AlgorithmInfo.RC2_CBC);

        return map;
    }

    private static Map buildOidMap() {

        Map map = new HashMap();

        map.put(ObjectIdentifier.AES_128_CBC, AlgorithmInfo.AES_CBC_128);
        map.put(ObjectIdentifier.AES_192_CBC, AlgorithmInfo.AES_CBC_192);
        map.put(ObjectIdentifier.AES_256_CBC, AlgorithmInfo.AES_CBC_256);
        map.put(ObjectIdentifier.AES_128_GCM, AlgorithmInfo.AES_GCM_128);
        map.put(ObjectIdentifier.AES_192_GCM, AlgorithmInfo.AES_GCM_192);
        map.put(ObjectIdentifier.AES_256_GCM, AlgorithmInfo.AES_GCM_256);
        map.put(ObjectIdentifier.AES_128_CCM, AlgorithmInfo.AES_CCM_128);
        map.put(ObjectIdentifier.AES_192_CCM, AlgorithmInfo.AES_CCM_192);
        map.put(ObjectIdentifier.AES_256_CCM, AlgorithmInfo.AES_CCM_256);
        map.put(ObjectIdentifier.DES_EDE_CBC, AlgorithmInfo.DESEDE_CBC_192);
        map.put(ObjectIdentifier.DES_CBC, AlgorithmInfo.DES_CBC);
        map.put(ObjectIdentifier.RC2_CBC, AlgorithmInfo.RC2_CBC);

        return map;
    }

    /**
     * Only five key-algorithm OIDs are listed, with sizes in bits; keySizeOf fails for any other
     * OID.
     */
    private static Map buildKeySizeMap() {

        Map map = new HashMap();

        map.put(ObjectIdentifier.KEY_ALG_128, Integer.valueOf(128));
        map.put(ObjectIdentifier.KEY_ALG_192, Integer.valueOf(192));
        map.put(ObjectIdentifier.KEY_ALG_256, Integer.valueOf(256));
        map.put(ObjectIdentifier.SECOND_KEY_ALG_128, Integer.valueOf(128));
        map.put(ObjectIdentifier.SECOND_KEY_ALG_192, Integer.valueOf(192));

        return map;
    }

    /**
     * Several padding and KDF variants share one OID, so only the name, not the returned OID,
     * tells them apart; keys are upper case to match findOidByName.
     */
    private static Map buildOidByNameMap() {
        Map map = new HashMap();

        map.put("RSA", ObjectIdentifier.RSA);

        map.put("RSA/ECB/OAEPWITHSHA1ANDMGF1PADDING", ObjectIdentifier.RSA_OAEP);
        map.put("RSA/ECB/OAEPWITHSHA256ANDMGF1PADDING", ObjectIdentifier.RSA_OAEP);
        map.put("RSA/ECB/OAEPWITHSHA512ANDMGF1PADDING", ObjectIdentifier.RSA_OAEP);

        map.put("RSA-KEM-KWS/AES-KWP/SSKDFWITHSHA1", ObjectIdentifier.RSA_KEM);
        map.put("RSA-KEM-KWS/AES-KWP/SSKDFWITHSHA224", ObjectIdentifier.RSA_KEM);
        map.put("RSA-KEM-KWS/AES-KWP/SSKDFWITHSHA256", ObjectIdentifier.RSA_KEM);
        map.put("RSA-KEM-KWS/AES-KWP/SSKDFWITHSHA384", ObjectIdentifier.RSA_KEM);
        map.put("RSA-KEM-KWS/AES-KWP/SSKDFWITHSHA512", ObjectIdentifier.RSA_KEM);
        map.put("RSA-KEM-KWS/AES-KWP/SSKDFWITHSHA512", ObjectIdentifier.RSA_KEM);
        map.put("RSA-KEM-KWS/AES-KWP/SSKDFWITHSHA512-224", ObjectIdentifier.RSA_KEM);
        map.put("RSA-KEM-KWS/AES-KWP/SSKDFWITHSHA512-256", ObjectIdentifier.RSA_KEM);

        map.put("RSA-KEM-KWS/AES-KW/SSKDFWITHSHA1", ObjectIdentifier.RSA_KEM);
        map.put("RSA-KEM-KWS/AES-KW/SSKDFWITHSHA224", ObjectIdentifier.RSA_KEM);
        map.put("RSA-KEM-KWS/AES-KW/SSKDFWITHSHA256", ObjectIdentifier.RSA_KEM);
        map.put("RSA-KEM-KWS/AES-KW/SSKDFWITHSHA384", ObjectIdentifier.RSA_KEM);
        map.put("RSA-KEM-KWS/AES-KW/SSKDFWITHSHA512", ObjectIdentifier.RSA_KEM);
        map.put("RSA-KEM-KWS/AES-KW/SSKDFWITHSHA512", ObjectIdentifier.RSA_KEM);
        map.put("RSA-KEM-KWS/AES-KW/SSKDFWITHSHA512-224", ObjectIdentifier.RSA_KEM);
        map.put("RSA-KEM-KWS/AES-KW/SSKDFWITHSHA512-256", ObjectIdentifier.RSA_KEM);

        return map;
    }
}
