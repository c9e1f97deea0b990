package com.rsa.cryptoj.keys;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Contains the definitions of the tokens understood by our parser.
 */
final class TokenKind
{
    /**
     * Used for looking up a token kind by its text.
     */
    private final static Map BY_TEXT = new HashMap();

    /**
     * USed for components that can be nulled out.
     */
    static final TokenKind OPTIONAL = keyword("OPTIONAL");

    /**
     * Used for optional components that have a default value.
     */
    static final TokenKind DEFAULT = keyword("DEFAULT");

    /**
     * Used for components that have an explicit tag instead of the default.
     */
    static final TokenKind EXPLICIT = keyword("EXPLICIT");

    /**
     * Used for components that have a tag applied implicitly.
     */
    static final TokenKind IMPLICIT = keyword("IMPLICIT");

    /**
     * Used for a private tag classes.
     */
    static final TokenKind PRIVATE = keyword("PRIVATE");

    /**
     * Used for application tag classes.
     */
    static final TokenKind APPLICATION = keyword("APPLICATION");

    /**
     * Used for universal tag classes.
     */
    static final TokenKind UNIVERSAL = keyword("UNIVERSAL");

    /**
     * Separates the name of a type from its definition.
     */
    static final TokenKind ASSIGN = create("ASSIGN", "::=");

    /**
     * Between this and the BLOCK_CLOSE are the components of a type.
     */
    static final TokenKind BLOCK_OPEN = create("BEGIN BLOCK", "{");

    /**
     * Separates components from each other.
     */
    static final TokenKind SEPARATOR = create("SEPERATOR", ",");

    /**
     * End of the component list.
     */
    static final TokenKind BLOCK_CLOSE = create("END BLOCK", "}");

    /**
     * Associated with either an explicit or implicit tag of a component.
     */
    static final TokenKind TAG_OPEN = create("BEGIN TAG", "[");

    /**
     * End of the tag explicit or implicit tag.
     */
    static final TokenKind TAG_CLOSE = create("END TAG", "]");

    /**
     * Keywords for Primitive types that can be encoded standalone.
     */
    static final TokenKind PRIMITIVE = createWithAliases(
        "PRIMITIVE", PrimitiveTypes.names());

    /**
     * Keywords for container types.
     */
    static final TokenKind CONTAINER = createWithAliases(
        "CONTAINER", ContainerTypes.names());

    /**
     * Component type used to turn a basic type into a list of that type.
     */
    static final TokenKind SEQUENCE_OF = keyword("SEQUENCE OF");

    /**
     * Component type used to turn a basic type into a set of that type.
     */
    static final TokenKind SET_OF = keyword("SET OF");

    /**
     * Defined by a series of numeric digits.
     */
    static final TokenKind NUMERIC = named("NUMERIC");

    /**
     * Defined by a series of characters that does not match a keyword.
     */
    static final TokenKind IDENTIFIER = named("IDENTIFIER");

    /**
     * A discriptive label used for displaying tokens.
     */
    final String label;

    /**
     * The texts that are recognized as this kind of token.
     */
    final String [] aliases;

    /**
     * Creates a token kind and registers its texts for lookup.
     *
     * @param label    the descriptive name.
     * @param aliases  the texts that map to this kind, or null.
     */
    private TokenKind(String label, String [] aliases)
    {
        this.label = label;
        this.aliases = aliases;
        // Named kinds pass null aliases and are never found by text; they come only from
        // TokenFactory's fallback.
        if (aliases != null)
            for (int i = 0; i < aliases.length; i++)
                BY_TEXT.put(aliases[i], this);
    }

    /**
     * Makes a token with a single alias.
     *
     * @param label  the descriptive name.
     * @param token  the text that maps to this kind.
     *
     * @return the TokenKind created.
     */
    private static TokenKind create(String label, String token)
    {
        return createWithAliases(label, new String[] {token});
    }

    /**
     * Creates a new token kind.
     *
     * @param label    the descriptive name.
     * @param aliases  the collection of token values that map to this kind.
     *
     * @return the TokenKind created.
     */
    private static TokenKind createWithAliases(String label, String [] aliases)
    {
        // Each kind is registered while the static fields are being initialized, so BY_TEXT must
        // be declared before all of them.
        return new TokenKind(label, aliases);
    }

    /**
     * Gets the set of keys in the registry.
     *
     * @return the set.
     */
    static Iterator keys()
    {
        // TokenReader matches prefixes against these texts, so every registered text also shapes
        // how longer words are split.
        return BY_TEXT.keySet().iterator();
    }

    /**
     * Gets the token kind matching the specified String or null if the token
     * is not known.
     *
     * @param token  the token text.
     *
     * @return the matching kind or null.
     */
    static TokenKind byText(String token)
    {
        return (TokenKind)BY_TEXT.get(token);
    }

    /**
     * Creates a token kind with the same value as the description.
     *
     * @param label  the label and token.
     *
     * @return the TokenKind created.
     */
    private static TokenKind keyword(String label)
    {
        return create(label, label);
    }

    /**
     * Create a TokenKind.
     *
     * @param label  the descriptive name of the token kind.
     *
     * @return a newly created TokenKind.
     */
    private static TokenKind named(String label)
    {
        return new TokenKind(label, null);
    }

    /**
     * Builds a new token for the specified text.
     *
     * @param text  the token text.
     *
     * @return the new token.
     */
    Token newToken(String text)
    {
        return new Token(this, text);
    }
}
