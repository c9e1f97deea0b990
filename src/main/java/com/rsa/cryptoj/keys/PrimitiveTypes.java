/*
 * Maps the primitive type names used in type definition text to their type objects. The static
 * block fills BY_NAME once when the class loads, and the map is only read after that. forName
 * turns a parsed name into its type, and names lists every key. TokenKind builds its PRIMITIVE
 * keyword set from names(), so adding a name here also makes that text a primitive token for the
 * parser.
 */
package com.rsa.cryptoj.keys;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Registry for type references of primitive types.
 */
final class PrimitiveTypes
{
    /**
     * Name of the ANY type.
     */
    private static final String ANY_NAME = "ANY";

    /**
     * Keys may hold spaces. The token reader matches whole known texts, so "OBJECT IDENTIFIER"
     * comes back as one token rather than two identifiers.
     */
    private static final String OID_NAME = "OBJECT IDENTIFIER";
    private static final String BIT_STRING_NAME = "BIT STRING";
    /**
     * "BIT STRING" is a prefix of this key. When the longer text follows in the source, the token
     * reader's look-ahead keeps reading and yields this key instead of the shorter one.
     */
    private static final String BIT_STRING_EMPTY_NAME = "BIT STRING {}";
    private static final String BOOLEAN_NAME = "BOOLEAN";
    private static final String ENUMERATED_NAME = "ENUMERATED";
    private static final String RELATIVE_OID_NAME = "RELATIVE OID";
    private static final String INTEGER_NAME = "INTEGER";
    private static final String NULL_NAME = "NULL";
    private static final String OCTET_STRING_NAME = "OCTET STRING";
    private static final String UTF8_NAME = "UTF8String";
    private static final String PRINTABLE_NAME = "PrintableString";
    private static final String BMP_NAME = "BMPString";
    private static final String IA5_NAME = "IA5String";
    private static final String TELETEX_NAME = "TeletexString";
    private static final String VIDEOTEX_NAME = "VideotexString";
    private static final String UNIVERSAL_NAME = "UniversalString";
    private static final String VISIBLE_NAME = "VisibleString";
    private static final String NUMERIC_NAME = "NumericString";
    private static final String GRAPHIC_NAME = "GraphicString";
    private static final String GENERAL_NAME = "GeneralString";
    private static final String UTC_TIME_NAME = "UTCTime";
    private static final String GENERALIZED_TIME_NAME = "GeneralizedTime";

    /**
     * Map of types by name.
     */
    private final static Map BY_NAME = new HashMap();

    /**
     * Static initialization of the registry.
     */
    static
    {
        // Each name must be put only once, because a second put with the same key would silently
        // replace the earlier type.
        BY_NAME.put(ANY_NAME, AnyTag.INSTANCE);
        BY_NAME.put(OID_NAME, ObjectIdentifierType.INSTANCE);
        BY_NAME.put(BIT_STRING_NAME, DerBitString.FALSE);
        BY_NAME.put(BIT_STRING_EMPTY_NAME, DerBitString.TRUE);
        BY_NAME.put(BOOLEAN_NAME, BooleanType.INSTANCE);
        BY_NAME.put(ENUMERATED_NAME, AsnEnumerated.INSTANCE);
        BY_NAME.put(RELATIVE_OID_NAME, RelativeOidType.INSTANCE);
        BY_NAME.put(INTEGER_NAME, IntegerType.INSTANCE);
        BY_NAME.put(NULL_NAME, NullType.INSTANCE);
        BY_NAME.put(OCTET_STRING_NAME, OctetStringType.INSTANCE);
        BY_NAME.put(UTF8_NAME, CharacterStringType.UTF8);
        BY_NAME.put(PRINTABLE_NAME, CharacterStringType.PRINTABLE);
        BY_NAME.put(BMP_NAME, CharacterStringType.BMP);
        BY_NAME.put(IA5_NAME, CharacterStringType.IA5);
        BY_NAME.put(TELETEX_NAME, CharacterStringType.TELETEX);
        BY_NAME.put(VIDEOTEX_NAME, CharacterStringType.VIDEOTEX);
        BY_NAME.put(UNIVERSAL_NAME, CharacterStringType.UNIVERSAL);
        BY_NAME.put(VISIBLE_NAME, CharacterStringType.VISIBLE);
        BY_NAME.put(NUMERIC_NAME, CharacterStringType.NUMERIC);
        BY_NAME.put(GRAPHIC_NAME, CharacterStringType.GRAPHIC);
        BY_NAME.put(GENERAL_NAME, CharacterStringType.GENERAL);
        BY_NAME.put(UTC_TIME_NAME, TagClass.UNIVERSAL);
        BY_NAME.put(GENERALIZED_TIME_NAME, Asn1TagClass.UNIVERSAL);
    }

    /**
     * Gets the type with the specified name or null if none exists.
     *
     * @param name  the primitive name.
     *
     * @return the primitive type.
     */
    static AsnType forName(String name)
    {
        // Returns null for an unknown name, including a null name. parsePrimitive turns that null
        // into a syntax error, while parseComponent keeps the null as the component type.
        return (AsnType)BY_NAME.get(name);
    }

    /**
     * Gets a list of all possible names for this type.
     *
     * @return the list of names.
     */
    static String [] names()
    {
        Set names = BY_NAME.keySet();
        // HashMap gives the keys in no set order. The token reader checks every key either way, so
        // the order does not affect how text is tokenized.
        return (String [])names.toArray(new String[names.size()]);
    }
}
