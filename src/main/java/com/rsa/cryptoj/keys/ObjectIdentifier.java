/*
 * Holds one shared ObjectIdentifier2 instance per dotted identifier as a public static final
 * field, created once when the class initializes. Further names are layered over those instances:
 * plain aliases, role names such as OWF or DEFAULT_PSS_DIGEST, and numbered REGISTRY groups. An
 * alias is assigned the reference of an earlier field, so an alias and its source are the same
 * object and a reference comparison between them matches. Java runs these static initializers in
 * textual order, and reading a field by simple name before its declaration is a compile error, so
 * every alias must stay below its source.
 */
package com.rsa.cryptoj.keys;

/**
 * The object identifiers the library names: algorithms, attributes, extensions and content
 * types, with their standard dotted values. Each constant is an OBJECT IDENTIFIER value; names
 * that stand for the same identifier share one constant.
 */
public final class ObjectIdentifier
{
    /**
     * Private and empty, so no instance can be made from outside; every member is static and is
     * reached through the class name.
     */
    private ObjectIdentifier()
    {
    }

    /**
     * The OCSP access method arc; the OCSP identifiers further down each add one arc to this
     * value, for example OCSP_NONCE is this plus .2 and OCSP_NO_CHECK this plus .5.
     */
    public static final ObjectIdentifier2 AD_OCSP = new ObjectIdentifier2("1.3.6.1.5.5.7.48.1");
    /**
     * The AES identifiers share 2.16.840.1.101.3.4.1 and differ only in the last arc. Arcs 1 to 8
     * name ECB, CBC, OFB, CFB, key wrap, GCM, CCM and padded key wrap for 128-bit keys. The same
     * mode plus 20 or plus 40 gives the 192-bit and 256-bit forms, so CBC is .2, .22 and .42.
     */
    public static final ObjectIdentifier2 AES128_ECB = new ObjectIdentifier2("2.16.840.1.101.3.4.1.1");
    public static final ObjectIdentifier2 AES128_CBC = new ObjectIdentifier2("2.16.840.1.101.3.4.1.2");
    public static final ObjectIdentifier2 AES128_OFB = new ObjectIdentifier2("2.16.840.1.101.3.4.1.3");
    public static final ObjectIdentifier2 AES128_CFB = new ObjectIdentifier2("2.16.840.1.101.3.4.1.4");
    /**
     * Key wrap without padding is arc 5 and with padding arc 8; they are two separate instances,
     * and the aliases below keep that split for every size.
     */
    public static final ObjectIdentifier2 AES_KW_128 = new ObjectIdentifier2("2.16.840.1.101.3.4.1.5");
    public static final ObjectIdentifier2 AES128_GCM = new ObjectIdentifier2("2.16.840.1.101.3.4.1.6");
    public static final ObjectIdentifier2 AES128_CCM = new ObjectIdentifier2("2.16.840.1.101.3.4.1.7");
    public static final ObjectIdentifier2 AES_KWP_128 = new ObjectIdentifier2("2.16.840.1.101.3.4.1.8");
    public static final ObjectIdentifier2 AES192_ECB = new ObjectIdentifier2("2.16.840.1.101.3.4.1.21");
    public static final ObjectIdentifier2 AES192_CBC = new ObjectIdentifier2("2.16.840.1.101.3.4.1.22");
    public static final ObjectIdentifier2 AES192_OFB = new ObjectIdentifier2("2.16.840.1.101.3.4.1.23");
    public static final ObjectIdentifier2 AES192_CFB = new ObjectIdentifier2("2.16.840.1.101.3.4.1.24");
    public static final ObjectIdentifier2 AES_KW_192 = new ObjectIdentifier2("2.16.840.1.101.3.4.1.25");
    public static final ObjectIdentifier2 AES192_GCM = new ObjectIdentifier2("2.16.840.1.101.3.4.1.26");
    public static final ObjectIdentifier2 AES192_CCM = new ObjectIdentifier2("2.16.840.1.101.3.4.1.27");
    public static final ObjectIdentifier2 AES_KWP_192 = new ObjectIdentifier2("2.16.840.1.101.3.4.1.28");
    public static final ObjectIdentifier2 AES256_ECB = new ObjectIdentifier2("2.16.840.1.101.3.4.1.41");
    public static final ObjectIdentifier2 AES256_CBC = new ObjectIdentifier2("2.16.840.1.101.3.4.1.42");
    public static final ObjectIdentifier2 AES256_OFB = new ObjectIdentifier2("2.16.840.1.101.3.4.1.43");
    public static final ObjectIdentifier2 AES256_CFB = new ObjectIdentifier2("2.16.840.1.101.3.4.1.44");
    public static final ObjectIdentifier2 AES_KW_256 = new ObjectIdentifier2("2.16.840.1.101.3.4.1.45");
    public static final ObjectIdentifier2 AES256_GCM = new ObjectIdentifier2("2.16.840.1.101.3.4.1.46");
    public static final ObjectIdentifier2 AES256_CCM = new ObjectIdentifier2("2.16.840.1.101.3.4.1.47");
    public static final ObjectIdentifier2 AES_KWP_256 = new ObjectIdentifier2("2.16.840.1.101.3.4.1.48");
    /**
     * Underscore spellings exist only for the CBC, CCM and GCM modes; ECB, OFB, CFB and the wraps
     * have no AES_n_MODE alias, so those are reached only through their run-together names.
     */
    public static final ObjectIdentifier2 AES_128_CBC = AES128_CBC;
    public static final ObjectIdentifier2 AES_128_CCM = AES128_CCM;
    public static final ObjectIdentifier2 AES_128_GCM = AES128_GCM;
    public static final ObjectIdentifier2 AES_192_CBC = AES192_CBC;
    public static final ObjectIdentifier2 AES_192_CCM = AES192_CCM;
    public static final ObjectIdentifier2 AES_192_GCM = AES192_GCM;
    public static final ObjectIdentifier2 AES_256_CBC = AES256_CBC;
    public static final ObjectIdentifier2 AES_256_CCM = AES256_CCM;
    public static final ObjectIdentifier2 AES_256_GCM = AES256_GCM;
    /**
     * Byte-count spellings of the wraps: 16, 24 and 32 bytes are the 128, 192 and 256-bit sizes,
     * so AES_24 is AES_KW_192 and AES_PAD_32 is AES_KWP_256.
     */
    public static final ObjectIdentifier2 AES_16 = AES_KW_128;
    public static final ObjectIdentifier2 AES_24 = AES_KW_192;
    public static final ObjectIdentifier2 AES_32 = AES_KW_256;
    public static final ObjectIdentifier2 AES_PAD_16 = AES_KWP_128;
    public static final ObjectIdentifier2 AES_PAD_24 = AES_KWP_192;
    public static final ObjectIdentifier2 AES_PAD_32 = AES_KWP_256;
    /**
     * KEY_WRAP_n names the unpadded wrap and KEY_WRAP_n_ALT the padded one; KEY_WRAP_n_EXT near
     * the end is a third, separate identifier for each size.
     */
    public static final ObjectIdentifier2 KEY_WRAP_128 = AES_KW_128;
    public static final ObjectIdentifier2 KEY_WRAP_192 = AES_KW_192;
    public static final ObjectIdentifier2 KEY_WRAP_256 = AES_KW_256;
    public static final ObjectIdentifier2 KEY_WRAP_128_ALT = AES_KWP_128;
    public static final ObjectIdentifier2 KEY_WRAP_192_ALT = AES_KWP_192;
    public static final ObjectIdentifier2 KEY_WRAP_256_ALT = AES_KWP_256;
    /*
     * The key-encryption algorithms of a KEK recipient info with the KEK size each fixes
     * (AlgorithmTable): AES key wrap, and the CMS RC2 and Triple-DES key wraps (RFC 3370).
     */
    public static final ObjectIdentifier2 KEY_ALG_128 = AES_KW_128;
    /**
     * AES_KW_192, KEY_WRAP_192, AES_24 and KEY_ALG_192 are one object, so a reference comparison
     * against any of them matches the others.
     */
    public static final ObjectIdentifier2 KEY_ALG_192 = AES_KW_192;
    public static final ObjectIdentifier2 KEY_ALG_256 = AES_KW_256;
    public static final ObjectIdentifier2 ANY_POLICY = new ObjectIdentifier2("2.5.29.32.0");
    public static final ObjectIdentifier2 COMMON_NAME = new ObjectIdentifier2("2.5.4.3");
    public static final ObjectIdentifier2 SURNAME = new ObjectIdentifier2("2.5.4.4");
    public static final ObjectIdentifier2 SERIAL_NUMBER = new ObjectIdentifier2("2.5.4.5");
    public static final ObjectIdentifier2 COUNTRY_NAME = new ObjectIdentifier2("2.5.4.6");
    public static final ObjectIdentifier2 ORGANIZATION_NAME = new ObjectIdentifier2("2.5.4.10");
    public static final ObjectIdentifier2 ORGANIZATIONAL_UNIT_NAME = new ObjectIdentifier2("2.5.4.11");
    /**
     * Certificate and CRL extensions under 2.5.29, picked by a last arc from 9 to 54; numbers in
     * that range that are not listed, such as 22 or 25, have no constant.
     */
    public static final ObjectIdentifier2 SUBJECT_DIRECTORY_ATTRIBUTES = new ObjectIdentifier2("2.5.29.9");
    public static final ObjectIdentifier2 SUBJECT_KEY_IDENTIFIER = new ObjectIdentifier2("2.5.29.14");
    public static final ObjectIdentifier2 SUBJECT_KEY_ID = SUBJECT_KEY_IDENTIFIER;
    public static final ObjectIdentifier2 KEY_USAGE = new ObjectIdentifier2("2.5.29.15");
    public static final ObjectIdentifier2 PRIVATE_KEY_USAGE_PERIOD = new ObjectIdentifier2("2.5.29.16");
    public static final ObjectIdentifier2 SUBJECT_ALT_NAME = new ObjectIdentifier2("2.5.29.17");
    public static final ObjectIdentifier2 ISSUER_ALT_NAME = new ObjectIdentifier2("2.5.29.18");
    public static final ObjectIdentifier2 BASIC_CONSTRAINTS = new ObjectIdentifier2("2.5.29.19");
    public static final ObjectIdentifier2 CRL_NUMBER = new ObjectIdentifier2("2.5.29.20");
    public static final ObjectIdentifier2 CRL_REASON = new ObjectIdentifier2("2.5.29.21");
    /**
     * REASON_CODE and CRL_REASON are one instance, which REGISTRY2_OID_1 reuses as well.
     */
    public static final ObjectIdentifier2 REASON_CODE = CRL_REASON;
    public static final ObjectIdentifier2 HOLD_INSTRUCTION_CODE = new ObjectIdentifier2("2.5.29.23");
    public static final ObjectIdentifier2 INVALIDITY_DATE = new ObjectIdentifier2("2.5.29.24");
    public static final ObjectIdentifier2 DELTA_CRL_INDICATOR = new ObjectIdentifier2("2.5.29.27");
    /**
     * A delta CRL indicator's value is the number of its base CRL, so BASE_CRL_NUMBER is the same
     * instance under a second name, not a separate extension.
     */
    public static final ObjectIdentifier2 BASE_CRL_NUMBER = DELTA_CRL_INDICATOR;
    public static final ObjectIdentifier2 ISSUING_DISTRIBUTION_POINT = new ObjectIdentifier2("2.5.29.28");
    public static final ObjectIdentifier2 CERTIFICATE_ISSUER = new ObjectIdentifier2("2.5.29.29");
    public static final ObjectIdentifier2 NAME_CONSTRAINTS = new ObjectIdentifier2("2.5.29.30");
    public static final ObjectIdentifier2 CRL_DISTRIBUTION_POINTS = new ObjectIdentifier2("2.5.29.31");
    public static final ObjectIdentifier2 CERTIFICATE_POLICIES = new ObjectIdentifier2("2.5.29.32");
    public static final ObjectIdentifier2 POLICY_MAPPINGS = new ObjectIdentifier2("2.5.29.33");
    public static final ObjectIdentifier2 AUTHORITY_KEY_IDENTIFIER = new ObjectIdentifier2("2.5.29.35");
    /**
     * AUTHORITY_KEY_ID here and EXT_KEY_USAGE below are short aliases; a reference comparison
     * against the long name gives the same result.
     */
    public static final ObjectIdentifier2 AUTHORITY_KEY_ID = AUTHORITY_KEY_IDENTIFIER;
    public static final ObjectIdentifier2 POLICY_CONSTRAINTS = new ObjectIdentifier2("2.5.29.36");
    public static final ObjectIdentifier2 EXTENDED_KEY_USAGE = new ObjectIdentifier2("2.5.29.37");
    public static final ObjectIdentifier2 EXT_KEY_USAGE = EXTENDED_KEY_USAGE;
    public static final ObjectIdentifier2 FRESHEST_CRL = new ObjectIdentifier2("2.5.29.46");
    public static final ObjectIdentifier2 INHIBIT_ANY_POLICY = new ObjectIdentifier2("2.5.29.54");
    /**
     * Identifiers under 1.3.6.1.5.5.7: .1 holds certificate extensions (info access at .1.1 and
     * .1.11), .3 extended key purposes, .5 certificate request controls and info, and .48 access
     * methods.
     */
    public static final ObjectIdentifier2 AUTHORITY_INFO_ACCESS = new ObjectIdentifier2("1.3.6.1.5.5.7.1.1");
    public static final ObjectIdentifier2 SUBJECT_INFO_ACCESS = new ObjectIdentifier2("1.3.6.1.5.5.7.1.11");
    public static final ObjectIdentifier2 OCSP_SIGNING = new ObjectIdentifier2("1.3.6.1.5.5.7.3.9");
    /**
     * OCSP types and extensions under .48.1: basic response 1, nonce 2, acceptable responses 4,
     * no-check 5.
     */
    public static final ObjectIdentifier2 OCSP_BASIC = new ObjectIdentifier2("1.3.6.1.5.5.7.48.1.1");
    public static final ObjectIdentifier2 OCSP_NONCE = new ObjectIdentifier2("1.3.6.1.5.5.7.48.1.2");
    public static final ObjectIdentifier2 OCSP_RESPONSE = new ObjectIdentifier2("1.3.6.1.5.5.7.48.1.4");
    public static final ObjectIdentifier2 OCSP_NO_CHECK = new ObjectIdentifier2("1.3.6.1.5.5.7.48.1.5");
    /**
     * OCSP_NOCHECK is the same instance as OCSP_NO_CHECK and REGISTRY0_OID_20.
     */
    public static final ObjectIdentifier2 OCSP_NOCHECK = OCSP_NO_CHECK;
    /**
     * Request controls under .5.1, numbered 1 to 6, followed by the two request info identifiers
     * under .5.2.
     */
    public static final ObjectIdentifier2 REG_TOKEN = new ObjectIdentifier2("1.3.6.1.5.5.7.5.1.1");
    public static final ObjectIdentifier2 AUTHENTICATOR = new ObjectIdentifier2("1.3.6.1.5.5.7.5.1.2");
    public static final ObjectIdentifier2 PUBLICATION_INFO = new ObjectIdentifier2("1.3.6.1.5.5.7.5.1.3");
    public static final ObjectIdentifier2 ARCHIVE_OPTIONS = new ObjectIdentifier2("1.3.6.1.5.5.7.5.1.4");
    public static final ObjectIdentifier2 OLD_CERT_ID = new ObjectIdentifier2("1.3.6.1.5.5.7.5.1.5");
    public static final ObjectIdentifier2 PROTOCOL_ENCR_KEY = new ObjectIdentifier2("1.3.6.1.5.5.7.5.1.6");
    public static final ObjectIdentifier2 UTF8_PAIRS = new ObjectIdentifier2("1.3.6.1.5.5.7.5.2.1");
    public static final ObjectIdentifier2 CERT_REQ = new ObjectIdentifier2("1.3.6.1.5.5.7.5.2.2");
    /**
     * Extensions under 2.16.840.1.113730.1 with last arcs 1 to 4, 7, 8, 12 and 13; arcs 5, 6, 9,
     * 10 and 11 have no constant.
     */
    public static final ObjectIdentifier2 NETSCAPE_CERT_TYPE = new ObjectIdentifier2("2.16.840.1.113730.1.1");
    public static final ObjectIdentifier2 NETSCAPE_BASE_URL = new ObjectIdentifier2("2.16.840.1.113730.1.2");
    public static final ObjectIdentifier2 NETSCAPE_REVOCATION_URL = new ObjectIdentifier2("2.16.840.1.113730.1.3");
    public static final ObjectIdentifier2 NETSCAPE_CA_REVOCATION_URL = new ObjectIdentifier2("2.16.840.1.113730.1.4");
    public static final ObjectIdentifier2 NETSCAPE_CERT_RENEWAL_URL = new ObjectIdentifier2("2.16.840.1.113730.1.7");
    public static final ObjectIdentifier2 NETSCAPE_CA_POLICY_URL = new ObjectIdentifier2("2.16.840.1.113730.1.8");
    public static final ObjectIdentifier2 NETSCAPE_SSL_SERVER_NAME = new ObjectIdentifier2("2.16.840.1.113730.1.12");
    public static final ObjectIdentifier2 NETSCAPE_COMMENT = new ObjectIdentifier2("2.16.840.1.113730.1.13");
    /**
     * The older digests come from two arcs: MD2 and MD5 under 1.2.840.113549.2 as 2 and 5, and
     * SHA-1 under 1.3.14.3.2 as 26; the same two arcs recur for the HMACs and the alternate
     * signature forms below.
     */
    public static final ObjectIdentifier2 MD2 = new ObjectIdentifier2("1.2.840.113549.2.2");
    public static final ObjectIdentifier2 MD5 = new ObjectIdentifier2("1.2.840.113549.2.5");
    public static final ObjectIdentifier2 SHA1 = new ObjectIdentifier2("1.3.14.3.2.26");
    public static final ObjectIdentifier2 DIGEST_SHA_1 = SHA1;
    /**
     * PSS parameters take SHA-1 as their hash when none is given, so DEFAULT_PSS_DIGEST is the
     * SHA1 instance rather than a new one.
     */
    public static final ObjectIdentifier2 DEFAULT_PSS_DIGEST = SHA1;
    /**
     * SHA-2 digests under 2.16.840.1.101.3.4.2 follow assignment order, not size: 1 is SHA-256, 2
     * SHA-384, 3 SHA-512, 4 SHA-224, and 5 and 6 are the truncated SHA-512 forms.
     */
    public static final ObjectIdentifier2 SHA256 = new ObjectIdentifier2("2.16.840.1.101.3.4.2.1");
    public static final ObjectIdentifier2 SHA384 = new ObjectIdentifier2("2.16.840.1.101.3.4.2.2");
    public static final ObjectIdentifier2 SHA512 = new ObjectIdentifier2("2.16.840.1.101.3.4.2.3");
    public static final ObjectIdentifier2 SHA224 = new ObjectIdentifier2("2.16.840.1.101.3.4.2.4");
    public static final ObjectIdentifier2 SHA512_224 = new ObjectIdentifier2("2.16.840.1.101.3.4.2.5");
    public static final ObjectIdentifier2 SHA512_256 = new ObjectIdentifier2("2.16.840.1.101.3.4.2.6");
    public static final ObjectIdentifier2 RIPEMD160 = new ObjectIdentifier2("1.3.36.3.2.1");
    /**
     * HMACs continue the 1.2.840.113549.2 arc after MD5. Arc 7 is HMAC-SHA1, and 8 to 13 follow
     * size order (224, 256, 384, 512, 512/224, 512/256), unlike the digest arc above.
     */
    public static final ObjectIdentifier2 HMAC_SHA1 = new ObjectIdentifier2("1.2.840.113549.2.7");
    public static final ObjectIdentifier2 HMAC_SHA224 = new ObjectIdentifier2("1.2.840.113549.2.8");
    public static final ObjectIdentifier2 HMAC_SHA256 = new ObjectIdentifier2("1.2.840.113549.2.9");
    public static final ObjectIdentifier2 HMAC_SHA384 = new ObjectIdentifier2("1.2.840.113549.2.10");
    public static final ObjectIdentifier2 HMAC_SHA512 = new ObjectIdentifier2("1.2.840.113549.2.11");
    public static final ObjectIdentifier2 HMAC_SHA512_224 = new ObjectIdentifier2("1.2.840.113549.2.12");
    public static final ObjectIdentifier2 HMAC_SHA512_256 = new ObjectIdentifier2("1.2.840.113549.2.13");
    /**
     * The _OID aliases cover only the six SHA-2 HMACs; HMAC_SHA1 has none.
     */
    public static final ObjectIdentifier2 HMAC_SHA224_OID = HMAC_SHA224;
    public static final ObjectIdentifier2 HMAC_SHA256_OID = HMAC_SHA256;
    public static final ObjectIdentifier2 HMAC_SHA384_OID = HMAC_SHA384;
    public static final ObjectIdentifier2 HMAC_SHA512_OID = HMAC_SHA512;
    public static final ObjectIdentifier2 HMAC_SHA512_224_OID = HMAC_SHA512_224;
    public static final ObjectIdentifier2 HMAC_SHA512_256_OID = HMAC_SHA512_256;
    /**
     * A second HMAC-SHA1 identifier from another arc, and a separate instance from HMAC_SHA1;
     * PBM_MAC and MAC_ALGORITHM point here, while MAC points at HMAC_SHA1.
     */
    public static final ObjectIdentifier2 HMAC_SHA1A = new ObjectIdentifier2("1.3.6.1.5.5.8.1.2");
    /**
     * RSA_KEY, RSA and RSA_CIPHER are one instance: the same rsaEncryption value names both the
     * key type and the PKCS #1 encryption.
     */
    public static final ObjectIdentifier2 RSA_KEY = new ObjectIdentifier2("1.2.840.113549.1.1.1");
    public static final ObjectIdentifier2 RSA = RSA_KEY;
    public static final ObjectIdentifier2 RSA_CIPHER = RSA_KEY;
    /**
     * PKCS #1 identifiers under 1.2.840.113549.1.1: 4 and 5 are the MD5 and SHA-1 signatures, 7
     * OAEP, 8 MGF1, 10 PSS, and 11 to 16 the SHA-2 signatures in the order 256, 384, 512, 224,
     * 512/224, 512/256.
     */
    public static final ObjectIdentifier2 MD5_WITH_RSA = new ObjectIdentifier2("1.2.840.113549.1.1.4");
    public static final ObjectIdentifier2 SHA1_WITH_RSA = new ObjectIdentifier2("1.2.840.113549.1.1.5");
    public static final ObjectIdentifier2 RSA_OAEP = new ObjectIdentifier2("1.2.840.113549.1.1.7");
    /**
     * RSAES_OAEP, MGF1_OID and RSASSA_PSS_OID only add second names; none of them creates a new
     * instance.
     */
    public static final ObjectIdentifier2 RSAES_OAEP = RSA_OAEP;
    public static final ObjectIdentifier2 MGF1 = new ObjectIdentifier2("1.2.840.113549.1.1.8");
    public static final ObjectIdentifier2 MGF1_OID = MGF1;
    public static final ObjectIdentifier2 RSASSA_PSS = new ObjectIdentifier2("1.2.840.113549.1.1.10");
    public static final ObjectIdentifier2 RSASSA_PSS_OID = RSASSA_PSS;
    public static final ObjectIdentifier2 SHA256_WITH_RSA = new ObjectIdentifier2("1.2.840.113549.1.1.11");
    public static final ObjectIdentifier2 SHA384_WITH_RSA = new ObjectIdentifier2("1.2.840.113549.1.1.12");
    public static final ObjectIdentifier2 SHA512_WITH_RSA = new ObjectIdentifier2("1.2.840.113549.1.1.13");
    public static final ObjectIdentifier2 SHA224_WITH_RSA = new ObjectIdentifier2("1.2.840.113549.1.1.14");
    public static final ObjectIdentifier2 SHA512_224_WITH_RSA = new ObjectIdentifier2("1.2.840.113549.1.1.15");
    public static final ObjectIdentifier2 SHA512_256_WITH_RSA = new ObjectIdentifier2("1.2.840.113549.1.1.16");
    /**
     * A second SHA-1 with RSA identifier under 1.3.14.3.2, like SHA1. It is a separate instance
     * from SHA1_WITH_RSA and sits in the plain part of registry 3 as REGISTRY3_OID_1, not among
     * the registered signature algorithms.
     */
    public static final ObjectIdentifier2 SHA1_WITH_RSA_ALT = new ObjectIdentifier2("1.3.14.3.2.29");
    /**
     * Under 1.2.840.113549.1.9.16.3, the arc shared with DH_SHA1 (.5), DESEDE (.6), RC2 (.7) and
     * DH_SHA1_ALT (.10); RSA_KEM is .14.
     */
    public static final ObjectIdentifier2 RSA_KEM = new ObjectIdentifier2("1.2.840.113549.1.9.16.3.14");
    public static final ObjectIdentifier2 KEY_DERIVATION_FUNCTION = new ObjectIdentifier2("1.3.133.16.840.9.44.1.2");
    /**
     * Two DSA key identifiers from different arcs, held as separate instances; registry 3 lists
     * both, as REGISTRY3_OID_22 and REGISTRY3_OID_23.
     */
    public static final ObjectIdentifier2 DSA_KEY = new ObjectIdentifier2("1.2.840.10040.4.1");
    public static final ObjectIdentifier2 DSA_KEY_ALT = new ObjectIdentifier2("1.3.14.3.2.12");
    /**
     * SHA-1 with DSA shares the arc of DSA_KEY, with last arc 3 instead of 1; the SHA-224 and
     * SHA-256 forms sit under 2.16.840.1.101.3.4.3 as 1 and 2.
     */
    public static final ObjectIdentifier2 SHA1_WITH_DSA = new ObjectIdentifier2("1.2.840.10040.4.3");
    public static final ObjectIdentifier2 DSA_WITH_SHA1 = SHA1_WITH_DSA;
    public static final ObjectIdentifier2 SHA1_WITH_DSA_ALT = new ObjectIdentifier2("1.3.14.3.2.27");
    public static final ObjectIdentifier2 DSA_WITH_SHA1_ALT = SHA1_WITH_DSA_ALT;
    public static final ObjectIdentifier2 SHA224_WITH_DSA = new ObjectIdentifier2("2.16.840.1.101.3.4.3.1");
    public static final ObjectIdentifier2 SHA256_WITH_DSA = new ObjectIdentifier2("2.16.840.1.101.3.4.3.2");
    /**
     * Two DH key identifiers from different arcs, then two DH key-agreement identifiers under the
     * arc RSA_KEM uses.
     */
    public static final ObjectIdentifier2 DH_KEY = new ObjectIdentifier2("1.2.840.113549.1.3.1");
    public static final ObjectIdentifier2 DH_KEY_ALT = new ObjectIdentifier2("1.2.840.10046.2.1");
    public static final ObjectIdentifier2 DH_SHA1 = new ObjectIdentifier2("1.2.840.113549.1.9.16.3.5");
    public static final ObjectIdentifier2 DH_SHA1_ALT = new ObjectIdentifier2("1.2.840.113549.1.9.16.3.10");
    /**
     * ECDSA under 1.2.840.10045.4: SHA-1 at .4.1, the specified-digest form at .4.3, and the SHA-2
     * forms one arc deeper at .4.3.1 to .4.3.4. The specified-digest value is therefore a prefix
     * of those four, yet a distinct identifier.
     */
    public static final ObjectIdentifier2 EC_KEY = new ObjectIdentifier2("1.2.840.10045.2.1");
    public static final ObjectIdentifier2 SHA1_WITH_ECDSA = new ObjectIdentifier2("1.2.840.10045.4.1");
    public static final ObjectIdentifier2 ECDSA_WITH_SHA1 = SHA1_WITH_ECDSA;
    public static final ObjectIdentifier2 ECDSA_WITH_SPECIFIED_DIGEST = new ObjectIdentifier2("1.2.840.10045.4.3");
    public static final ObjectIdentifier2 SHA224_WITH_ECDSA = new ObjectIdentifier2("1.2.840.10045.4.3.1");
    public static final ObjectIdentifier2 SHA256_WITH_ECDSA = new ObjectIdentifier2("1.2.840.10045.4.3.2");
    public static final ObjectIdentifier2 SHA384_WITH_ECDSA = new ObjectIdentifier2("1.2.840.10045.4.3.3");
    public static final ObjectIdentifier2 SHA512_WITH_ECDSA = new ObjectIdentifier2("1.2.840.10045.4.3.4");
    public static final ObjectIdentifier2 ECDSA_WITH_SHA256 = SHA256_WITH_ECDSA;
    public static final ObjectIdentifier2 ECDSA_WITH_SHA384 = SHA384_WITH_ECDSA;
    /**
     * The ECDSA_WITH aliases cover SHA-1, SHA-256, SHA-384 and SHA-512; SHA224_WITH_ECDSA has no
     * such alias.
     */
    public static final ObjectIdentifier2 ECDSA_WITH_SHA512 = SHA512_WITH_ECDSA;
    public static final ObjectIdentifier2 CURVE_P256 = new ObjectIdentifier2("1.2.840.10045.3.1.7");
    public static final ObjectIdentifier2 CURVE_P384 = new ObjectIdentifier2("1.3.132.0.34");
    public static final ObjectIdentifier2 CURVE_P521 = new ObjectIdentifier2("1.3.132.0.35");
    public static final ObjectIdentifier2 ECDH_SHA1 = new ObjectIdentifier2("1.3.133.16.840.63.0.2");
    public static final ObjectIdentifier2 ECDH_SHA224 = new ObjectIdentifier2("1.3.132.1.11.0");
    public static final ObjectIdentifier2 ECDH_SHA256 = new ObjectIdentifier2("1.3.132.1.11.1");
    public static final ObjectIdentifier2 ECDH_SHA384 = new ObjectIdentifier2("1.3.132.1.11.2");
    public static final ObjectIdentifier2 ECDH_SHA512 = new ObjectIdentifier2("1.3.132.1.11.3");
    public static final ObjectIdentifier2 ECDHC_SHA1 = new ObjectIdentifier2("1.3.133.16.840.63.0.3");
    public static final ObjectIdentifier2 ECDHC_SHA224 = new ObjectIdentifier2("1.3.132.1.14.0");
    public static final ObjectIdentifier2 ECDHC_SHA256 = new ObjectIdentifier2("1.3.132.1.14.1");
    public static final ObjectIdentifier2 ECDHC_SHA384 = new ObjectIdentifier2("1.3.132.1.14.2");
    public static final ObjectIdentifier2 ECDHC_SHA512 = new ObjectIdentifier2("1.3.132.1.14.3");
    /**
     * Single DES modes under 1.3.14.3.2: ECB 6, CBC 7, CFB 9; arc 8 has no constant.
     */
    public static final ObjectIdentifier2 DES_ECB = new ObjectIdentifier2("1.3.14.3.2.6");
    public static final ObjectIdentifier2 DES_CBC = new ObjectIdentifier2("1.3.14.3.2.7");
    public static final ObjectIdentifier2 DES_CFB = new ObjectIdentifier2("1.3.14.3.2.9");
    /** Triple-DES key wrap (id-alg-CMS3DESwrap), the KEK algorithm a KEK recipient info names "DESEDE". */
    public static final ObjectIdentifier2 DESEDE = new ObjectIdentifier2("1.2.840.113549.1.9.16.3.6");
    public static final ObjectIdentifier2 DESX_CBC = new ObjectIdentifier2("1.2.840.113549.3.6");
    /**
     * DES_EDE_CBC below names this same three-key instance.
     */
    public static final ObjectIdentifier2 DES_EDE3_CBC = new ObjectIdentifier2("1.2.840.113549.3.7");
    public static final ObjectIdentifier2 DES_EDE_CBC = DES_EDE3_CBC;
    /**
     * The RC2 content cipher under 1.2.840.113549.3. It is a different identifier from RC2, the
     * RC2 key wrap; registry 3 holds both, as REGISTRY3_OID_44 and, through RC2_KEY_WRAP,
     * REGISTRY3_OID_51.
     */
    public static final ObjectIdentifier2 RC2_CBC = new ObjectIdentifier2("1.2.840.113549.3.2");
    /** RC2 key wrap (id-alg-CMSRC2wrap), the KEK algorithm a KEK recipient info names "RC2". */
    public static final ObjectIdentifier2 RC2 = new ObjectIdentifier2("1.2.840.113549.1.9.16.3.7");
    public static final ObjectIdentifier2 RC4 = new ObjectIdentifier2("1.2.840.113549.3.4");
    public static final ObjectIdentifier2 RC5_CBC = new ObjectIdentifier2("1.2.840.113549.3.8");
    public static final ObjectIdentifier2 RC2_KEY_WRAP = RC2;
    /**
     * Password-based identifiers under the PKCS #5 arc 1.2.840.113549.1.5: 12 is PBKDF2 and 13
     * PBES2.
     */
    public static final ObjectIdentifier2 PBKDF2 = new ObjectIdentifier2("1.2.840.113549.1.5.12");
    public static final ObjectIdentifier2 PBKDF2_OID = PBKDF2;
    public static final ObjectIdentifier2 PBES2 = new ObjectIdentifier2("1.2.840.113549.1.5.13");
    /**
     * PKCS #12 password-based schemes under 1.2.840.113549.1.12.1, arcs 1 to 6; PKCS12_PBE picks
     * arc 3, SHA-1 with three-key Triple-DES.
     */
    public static final ObjectIdentifier2 PBE_SHA1_RC4 = new ObjectIdentifier2("1.2.840.113549.1.12.1.1");
    public static final ObjectIdentifier2 PBE_SHA1_RC4_40 = new ObjectIdentifier2("1.2.840.113549.1.12.1.2");
    public static final ObjectIdentifier2 PBE_SHA1_3KEY_DESEDE = new ObjectIdentifier2("1.2.840.113549.1.12.1.3");
    public static final ObjectIdentifier2 PKCS12_PBE = PBE_SHA1_3KEY_DESEDE;
    public static final ObjectIdentifier2 PBE_SHA1_2KEY_DESEDE = new ObjectIdentifier2("1.2.840.113549.1.12.1.4");
    public static final ObjectIdentifier2 PBE_SHA1_RC2_128 = new ObjectIdentifier2("1.2.840.113549.1.12.1.5");
    public static final ObjectIdentifier2 PBE_SHA1_RC2_40 = new ObjectIdentifier2("1.2.840.113549.1.12.1.6");
    /**
     * PASSWORD_BASED_MAC, PBM, PBMAC and PBMAC_ALGORITHM are one instance, under an arc outside
     * the 1.2.840.113549 tree.
     */
    public static final ObjectIdentifier2 PASSWORD_BASED_MAC = new ObjectIdentifier2("1.2.840.113533.7.66.13");
    public static final ObjectIdentifier2 PBM = PASSWORD_BASED_MAC;
    public static final ObjectIdentifier2 PBMAC = PASSWORD_BASED_MAC;
    public static final ObjectIdentifier2 PBMAC_ALGORITHM = PASSWORD_BASED_MAC;
    /**
     * OWF, PBM_OWF and OWF_ALGORITHM are all the SHA1 instance.
     */
    public static final ObjectIdentifier2 OWF = SHA1;
    public static final ObjectIdentifier2 PBM_OWF = SHA1;
    public static final ObjectIdentifier2 OWF_ALGORITHM = SHA1;
    /**
     * MAC is HMAC_SHA1 under the PKCS digest arc, whereas PBM_MAC and MAC_ALGORITHM are
     * HMAC_SHA1A. These are distinct instances with distinct values, so a reference comparison
     * against MAC does not match PBM_MAC.
     */
    public static final ObjectIdentifier2 MAC = HMAC_SHA1;
    public static final ObjectIdentifier2 PBM_MAC = HMAC_SHA1A;
    public static final ObjectIdentifier2 MAC_ALGORITHM = HMAC_SHA1A;
    /**
     * Content types under 1.2.840.113549.1.7: 1 data, 2 signed data, 6 encrypted data.
     */
    public static final ObjectIdentifier2 DATA = new ObjectIdentifier2("1.2.840.113549.1.7.1");
    public static final ObjectIdentifier2 SIGNED_DATA = new ObjectIdentifier2("1.2.840.113549.1.7.2");
    public static final ObjectIdentifier2 PKCS7_SIGNED_DATA = SIGNED_DATA;
    public static final ObjectIdentifier2 ENCRYPTED_DATA = new ObjectIdentifier2("1.2.840.113549.1.7.6");
    /**
     * Attributes under 1.2.840.113549.1.9: 1 email address, 20 friendly name, 21 local key ID, and
     * the X.509 certificate type at .22.1.
     */
    public static final ObjectIdentifier2 EMAIL_ADDRESS = new ObjectIdentifier2("1.2.840.113549.1.9.1");
    public static final ObjectIdentifier2 FRIENDLY_NAME = new ObjectIdentifier2("1.2.840.113549.1.9.20");
    public static final ObjectIdentifier2 LOCAL_KEY_ID = new ObjectIdentifier2("1.2.840.113549.1.9.21");
    public static final ObjectIdentifier2 X509_CERT = new ObjectIdentifier2("1.2.840.113549.1.9.22.1");
    /**
     * Bag types under 1.2.840.113549.1.12.10.1: 1 key, 2 shrouded key, 3 certificate, 6 safe
     * contents; 4 and 5 have no constant.
     */
    public static final ObjectIdentifier2 KEY_BAG = new ObjectIdentifier2("1.2.840.113549.1.12.10.1.1");
    public static final ObjectIdentifier2 SHROUDED_KEY_BAG = new ObjectIdentifier2("1.2.840.113549.1.12.10.1.2");
    public static final ObjectIdentifier2 CERT_BAG = new ObjectIdentifier2("1.2.840.113549.1.12.10.1.3");
    public static final ObjectIdentifier2 SAFE_CONTENTS_BAG = new ObjectIdentifier2("1.2.840.113549.1.12.10.1.6");
    /**
     * The emailAddress attribute a subject name may carry in place of an rfc822Name alternative
     * name; PKIX name constraints check it.
     */
    public static final ObjectIdentifier2 NAME_ATTRIBUTE = EMAIL_ADDRESS;

    /*
     * NameTypeRegistry registry 2, CRL entry extensions: reasonCode, holdInstructionCode,
     * invalidityDate, certificateIssuer (the set; the numbering follows the values).
     */
    public static final ObjectIdentifier2 REGISTRY2_OID_1 = CRL_REASON;
    /**
     * Every REGISTRY2 field reuses a named CRL entry extension instance, so no new identifier is
     * created for this group.
     */
    public static final ObjectIdentifier2 REGISTRY2_OID_2 = HOLD_INSTRUCTION_CODE;
    public static final ObjectIdentifier2 REGISTRY2_OID_3 = INVALIDITY_DATE;
    public static final ObjectIdentifier2 REGISTRY2_OID_4 = CERTIFICATE_ISSUER;

    /*
     * NameTypeRegistry registry 4, OCSP extensions (besides the CRL entry extensions it shares
     * with registry 2): nonce, CRL references, acceptable responses, archive cutoff, service
     * locator.
     */
    public static final ObjectIdentifier2 REGISTRY4_OID_1 = OCSP_NONCE;
    /**
     * Arcs 3, 6 and 7 under the OCSP prefix are created only here, so these three REGISTRY4 fields
     * are their sole names; entries 1 and 3 reuse OCSP_NONCE and OCSP_RESPONSE.
     */
    public static final ObjectIdentifier2 REGISTRY4_OID_2 = new ObjectIdentifier2("1.3.6.1.5.5.7.48.1.3");
    public static final ObjectIdentifier2 REGISTRY4_OID_3 = OCSP_RESPONSE;
    public static final ObjectIdentifier2 REGISTRY4_OID_4 = new ObjectIdentifier2("1.3.6.1.5.5.7.48.1.6");
    public static final ObjectIdentifier2 REGISTRY4_OID_5 = new ObjectIdentifier2("1.3.6.1.5.5.7.48.1.7");

    /*
     * NameTypeRegistry registry 0, certificate extensions: those of RFC 3280 4.2 in its order
     * (registry 1 reuses entries 1 and 8, authorityKeyIdentifier and issuerAltName, the two that
     * CRLs share with certificates), the Netscape extensions, which all resolve to entry 19, and
     * OCSP no-check: the certificate extensions AlgorithmMapper.extensionNames names.
     */
    public static final ObjectIdentifier2 REGISTRY0_OID_1 = AUTHORITY_KEY_IDENTIFIER;
    public static final ObjectIdentifier2 REGISTRY0_OID_2 = SUBJECT_KEY_IDENTIFIER;
    public static final ObjectIdentifier2 REGISTRY0_OID_3 = KEY_USAGE;
    public static final ObjectIdentifier2 REGISTRY0_OID_4 = PRIVATE_KEY_USAGE_PERIOD;
    public static final ObjectIdentifier2 REGISTRY0_OID_5 = CERTIFICATE_POLICIES;
    public static final ObjectIdentifier2 REGISTRY0_OID_6 = POLICY_MAPPINGS;
    public static final ObjectIdentifier2 REGISTRY0_OID_7 = SUBJECT_ALT_NAME;
    public static final ObjectIdentifier2 REGISTRY0_OID_8 = ISSUER_ALT_NAME;
    public static final ObjectIdentifier2 REGISTRY0_OID_9 = SUBJECT_DIRECTORY_ATTRIBUTES;
    public static final ObjectIdentifier2 REGISTRY0_OID_10 = BASIC_CONSTRAINTS;
    public static final ObjectIdentifier2 REGISTRY0_OID_11 = NAME_CONSTRAINTS;
    public static final ObjectIdentifier2 REGISTRY0_OID_12 = POLICY_CONSTRAINTS;
    public static final ObjectIdentifier2 REGISTRY0_OID_13 = EXTENDED_KEY_USAGE;
    public static final ObjectIdentifier2 REGISTRY0_OID_14 = CRL_DISTRIBUTION_POINTS;
    public static final ObjectIdentifier2 REGISTRY0_OID_15 = INHIBIT_ANY_POLICY;
    public static final ObjectIdentifier2 REGISTRY0_OID_16 = FRESHEST_CRL;
    public static final ObjectIdentifier2 REGISTRY0_OID_17 = AUTHORITY_INFO_ACCESS;
    public static final ObjectIdentifier2 REGISTRY0_OID_18 = SUBJECT_INFO_ACCESS;
    /**
     * The seven ALIAS fields come between OID_19 and OID_20 and are numbered on their own, so the
     * OID numbering counts only the OID fields.
     */
    public static final ObjectIdentifier2 REGISTRY0_OID_19 = NETSCAPE_CERT_TYPE;
    public static final ObjectIdentifier2 REGISTRY0_ALIAS_1 = NETSCAPE_BASE_URL;
    public static final ObjectIdentifier2 REGISTRY0_ALIAS_2 = NETSCAPE_REVOCATION_URL;
    public static final ObjectIdentifier2 REGISTRY0_ALIAS_3 = NETSCAPE_CA_REVOCATION_URL;
    public static final ObjectIdentifier2 REGISTRY0_ALIAS_4 = NETSCAPE_CERT_RENEWAL_URL;
    public static final ObjectIdentifier2 REGISTRY0_ALIAS_5 = NETSCAPE_CA_POLICY_URL;
    public static final ObjectIdentifier2 REGISTRY0_ALIAS_6 = NETSCAPE_SSL_SERVER_NAME;
    public static final ObjectIdentifier2 REGISTRY0_ALIAS_7 = NETSCAPE_COMMENT;
    /**
     * Same instance as OCSP_NO_CHECK and OCSP_NOCHECK.
     */
    public static final ObjectIdentifier2 REGISTRY0_OID_20 = OCSP_NO_CHECK;

    /*
     * NameTypeRegistry registry 1, CRL extensions besides the two shared with registry 0: CRL
     * number and issuing distribution point, which the CRL checker processes. A delta CRL's
     * (critical) indicator stays unknown, so such a CRL counts as one with an unsupported
     * critical extension.
     */
    public static final ObjectIdentifier2 REGISTRY1_OID_1 = CRL_NUMBER;
    public static final ObjectIdentifier2 REGISTRY1_OID_2 = ISSUING_DISTRIBUTION_POINT;

    /*
     * NameTypeRegistry registry 3, algorithms. Registered (isRegistered: usable to sign a CMP
     * message, named by AlgorithmMapper.signatureName): the signature algorithms.
     */
    public static final ObjectIdentifier2 REGISTRY3_REGISTERED_1 = MD5_WITH_RSA;
    /**
     * Eighteen signature algorithms in all: eight PKCS #1 RSA ones, PSS, three DSA and six ECDSA
     * including the specified-digest form; the two 1.3.14.3.2 SHA-1 signatures are not among them.
     */
    public static final ObjectIdentifier2 REGISTRY3_REGISTERED_2 = SHA1_WITH_RSA;
    public static final ObjectIdentifier2 REGISTRY3_REGISTERED_3 = SHA224_WITH_RSA;
    public static final ObjectIdentifier2 REGISTRY3_REGISTERED_4 = SHA256_WITH_RSA;
    public static final ObjectIdentifier2 REGISTRY3_REGISTERED_5 = SHA384_WITH_RSA;
    public static final ObjectIdentifier2 REGISTRY3_REGISTERED_6 = SHA512_WITH_RSA;
    public static final ObjectIdentifier2 REGISTRY3_REGISTERED_7 = SHA512_224_WITH_RSA;
    public static final ObjectIdentifier2 REGISTRY3_REGISTERED_8 = SHA512_256_WITH_RSA;
    public static final ObjectIdentifier2 REGISTRY3_REGISTERED_9 = RSASSA_PSS;
    public static final ObjectIdentifier2 REGISTRY3_REGISTERED_10 = SHA1_WITH_DSA;
    public static final ObjectIdentifier2 REGISTRY3_REGISTERED_11 = SHA224_WITH_DSA;
    public static final ObjectIdentifier2 REGISTRY3_REGISTERED_12 = SHA256_WITH_DSA;
    public static final ObjectIdentifier2 REGISTRY3_REGISTERED_13 = SHA1_WITH_ECDSA;
    public static final ObjectIdentifier2 REGISTRY3_REGISTERED_14 = ECDSA_WITH_SPECIFIED_DIGEST;
    public static final ObjectIdentifier2 REGISTRY3_REGISTERED_15 = SHA224_WITH_ECDSA;
    public static final ObjectIdentifier2 REGISTRY3_REGISTERED_16 = SHA256_WITH_ECDSA;
    public static final ObjectIdentifier2 REGISTRY3_REGISTERED_17 = SHA384_WITH_ECDSA;
    public static final ObjectIdentifier2 REGISTRY3_REGISTERED_18 = SHA512_WITH_ECDSA;

    /*
     * The rest of registry 3: the other algorithms certificates, CMP and CMS identify (the OIW
     * signature forms, digests, HMACs, key types, RSA encryption/KEM, PBM and PBKDF2/PBES2, the
     * content-encryption algorithms of AlgorithmTable and the key wraps). The use sites give
     * only membership, not this order.
     */
    public static final ObjectIdentifier2 REGISTRY3_OID_1 = SHA1_WITH_RSA_ALT;
    public static final ObjectIdentifier2 REGISTRY3_OID_2 = SHA1_WITH_DSA_ALT;
    public static final ObjectIdentifier2 REGISTRY3_OID_3 = MD2;
    public static final ObjectIdentifier2 REGISTRY3_OID_4 = MD5;
    public static final ObjectIdentifier2 REGISTRY3_OID_5 = SHA1;
    public static final ObjectIdentifier2 REGISTRY3_OID_6 = SHA224;
    public static final ObjectIdentifier2 REGISTRY3_OID_7 = SHA256;
    public static final ObjectIdentifier2 REGISTRY3_OID_8 = SHA384;
    public static final ObjectIdentifier2 REGISTRY3_OID_9 = SHA512;
    public static final ObjectIdentifier2 REGISTRY3_OID_10 = SHA512_224;
    public static final ObjectIdentifier2 REGISTRY3_OID_11 = SHA512_256;
    public static final ObjectIdentifier2 REGISTRY3_OID_12 = RIPEMD160;
    public static final ObjectIdentifier2 REGISTRY3_OID_13 = HMAC_SHA1;
    public static final ObjectIdentifier2 REGISTRY3_OID_14 = HMAC_SHA224;
    public static final ObjectIdentifier2 REGISTRY3_OID_15 = HMAC_SHA256;
    public static final ObjectIdentifier2 REGISTRY3_OID_16 = HMAC_SHA384;
    public static final ObjectIdentifier2 REGISTRY3_OID_17 = HMAC_SHA512;
    public static final ObjectIdentifier2 REGISTRY3_OID_18 = HMAC_SHA512_224;
    public static final ObjectIdentifier2 REGISTRY3_OID_19 = HMAC_SHA512_256;
    public static final ObjectIdentifier2 REGISTRY3_OID_20 = HMAC_SHA1A;
    /**
     * Entries 21 to 26 are key types, with both DSA and both DH identifiers; 27 to 29 are RSA
     * encryption, MGF1 and RSA-KEM.
     */
    public static final ObjectIdentifier2 REGISTRY3_OID_21 = RSA_KEY;
    public static final ObjectIdentifier2 REGISTRY3_OID_22 = DSA_KEY;
    public static final ObjectIdentifier2 REGISTRY3_OID_23 = DSA_KEY_ALT;
    public static final ObjectIdentifier2 REGISTRY3_OID_24 = DH_KEY;
    public static final ObjectIdentifier2 REGISTRY3_OID_25 = DH_KEY_ALT;
    public static final ObjectIdentifier2 REGISTRY3_OID_26 = EC_KEY;
    public static final ObjectIdentifier2 REGISTRY3_OID_27 = RSA_OAEP;
    public static final ObjectIdentifier2 REGISTRY3_OID_28 = MGF1;
    public static final ObjectIdentifier2 REGISTRY3_OID_29 = RSA_KEM;
    public static final ObjectIdentifier2 REGISTRY3_OID_30 = PASSWORD_BASED_MAC;
    public static final ObjectIdentifier2 REGISTRY3_OID_31 = PBKDF2;
    public static final ObjectIdentifier2 REGISTRY3_OID_32 = PBES2;
    /**
     * Entries 33 to 44 are content-encryption algorithms and 45 to 52 key wraps; the
     * KEY_WRAP_n_EXT identifiers are not among them.
     */
    public static final ObjectIdentifier2 REGISTRY3_OID_33 = AES128_CBC;
    public static final ObjectIdentifier2 REGISTRY3_OID_34 = AES192_CBC;
    public static final ObjectIdentifier2 REGISTRY3_OID_35 = AES256_CBC;
    public static final ObjectIdentifier2 REGISTRY3_OID_36 = AES128_GCM;
    public static final ObjectIdentifier2 REGISTRY3_OID_37 = AES192_GCM;
    public static final ObjectIdentifier2 REGISTRY3_OID_38 = AES256_GCM;
    public static final ObjectIdentifier2 REGISTRY3_OID_39 = AES128_CCM;
    public static final ObjectIdentifier2 REGISTRY3_OID_40 = AES192_CCM;
    public static final ObjectIdentifier2 REGISTRY3_OID_41 = AES256_CCM;
    public static final ObjectIdentifier2 REGISTRY3_OID_42 = DES_EDE3_CBC;
    public static final ObjectIdentifier2 REGISTRY3_OID_43 = DES_CBC;
    public static final ObjectIdentifier2 REGISTRY3_OID_44 = RC2_CBC;
    public static final ObjectIdentifier2 REGISTRY3_OID_45 = AES_KW_128;
    public static final ObjectIdentifier2 REGISTRY3_OID_46 = AES_KW_192;
    public static final ObjectIdentifier2 REGISTRY3_OID_47 = AES_KW_256;
    public static final ObjectIdentifier2 REGISTRY3_OID_48 = AES_KWP_128;
    public static final ObjectIdentifier2 REGISTRY3_OID_49 = AES_KWP_192;
    public static final ObjectIdentifier2 REGISTRY3_OID_50 = AES_KWP_256;
    public static final ObjectIdentifier2 REGISTRY3_OID_51 = RC2_KEY_WRAP;
    public static final ObjectIdentifier2 REGISTRY3_OID_52 = DESEDE;

    /*
     * The second KEK algorithms of AlgorithmTable's key sizes: the CMS RC2 key wrap (128-bit
     * KEK, RFC 3370 4.3.2) and Triple-DES key wrap (192-bit KEK).
     */
    public static final ObjectIdentifier2 SECOND_KEY_ALG_128 = RC2_KEY_WRAP;
    /**
     * SECOND_KEY_ALG_128 and SECOND_KEY_ALG_192 are the same objects as REGISTRY3_OID_51 and
     * REGISTRY3_OID_52; there is no SECOND_KEY_ALG_256.
     */
    public static final ObjectIdentifier2 SECOND_KEY_ALG_192 = DESEDE;

    /*
     * The third key wrap each key size allows as an RSA-KEM data encapsulation mechanism
     * (EnvelopedDataEncoder), besides AES key wrap with and without padding: Camellia key wrap
     * (RFC 3657, listed for RSA-KEM by RFC 5990).
     */
    public static final ObjectIdentifier2 KEY_WRAP_128_EXT = new ObjectIdentifier2("1.2.392.200011.61.1.1.3.2");
    /**
     * Last arcs 2, 3 and 4 give the 128, 192 and 256-bit wraps, the same sizes as KEY_WRAP_n and
     * KEY_WRAP_n_ALT.
     */
    public static final ObjectIdentifier2 KEY_WRAP_192_EXT = new ObjectIdentifier2("1.2.392.200011.61.1.1.3.3");
    public static final ObjectIdentifier2 KEY_WRAP_256_EXT = new ObjectIdentifier2("1.2.392.200011.61.1.1.3.4");

    /*
     * ProfileValidator checks the CA/Browser Forum EV profile (v1.0: its businessCategory values
     * "V1.0, Clause 5.(b)" to "(e)", 27-month validity, 2048-bit RSA from 2011). The clause sits in
     * businessCategory; the jurisdiction of incorporation needs its country, and its state or
     * province when a locality is given.
     */
    public static final ObjectIdentifier2 PROFILE_CLAUSE = new ObjectIdentifier2("2.5.4.15");
    public static final ObjectIdentifier2 CONDITIONAL_NAME_ATTRIBUTE = new ObjectIdentifier2("1.3.6.1.4.1.311.60.2.1.1");
    public static final ObjectIdentifier2 DEPENDENT_NAME_ATTRIBUTE = new ObjectIdentifier2("1.3.6.1.4.1.311.60.2.1.2");
    public static final ObjectIdentifier2 REQUIRED_NAME_ATTRIBUTE = new ObjectIdentifier2("1.3.6.1.4.1.311.60.2.1.3");

    /*
     * The two extensions CmpConverter copies from a certificate into the CertTemplate of a
     * revocation request, beside its issuer and subject: their alternative names.
     */
    public static final ObjectIdentifier2 PRIMARY_TEMPLATE_EXTENSION = SUBJECT_ALT_NAME;
    /**
     * PRIMARY_TEMPLATE_EXTENSION and this field are the subject and issuer alternative name
     * instances, the same objects as REGISTRY0_OID_7 and REGISTRY0_OID_8.
     */
    public static final ObjectIdentifier2 SECONDARY_TEMPLATE_EXTENSION = ISSUER_ALT_NAME;
}
