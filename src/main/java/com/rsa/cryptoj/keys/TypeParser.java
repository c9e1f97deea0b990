package com.rsa.cryptoj.keys;

import support.text.format.util.MessageUtils;
import java.util.ArrayList;
import java.util.List;

/**
 * Recursive descent parser for type definition Strings.
 */
public final class TypeParser
{
    /**
     * The registry where new types are stored.
     */
    private TypeRegistry registry = TypeRegistry.INSTANCE;

    /**
     * Used to extract and interpret text as tokens.
     */
    private TokenReader tokenReader;

    /**
     * The current token being working on.
     */
    private Token token;

    /**
     * Creates a parser for the given definitions.
     *
     * @param registry    the registry where new types are stored.
     * @param definition  the type definitions to be parsed.
     */
    private TypeParser(TypeRegistry registry, StringBuffer definition)
    {
        tokenReader = new TokenReader(definition);
        this.registry = registry;
    }

    /**
     * After requiring the next token, this parses off the modifiers. This
     * includes the DEFAULT and OPTIONAL keywords that can occur after the
     * definition of a component.
     *
     * @param flags  the flag to set.
     *
     * @return the updated flags with modifiers set.
     */
    private int parseModifiers(int flags)
    {
        requireToken();
        // The optional and default flags are bits 2 and 1. Only one modifier is accepted, and with
        // DEFAULT the value token is skipped without being read.
        if (isToken(TokenKind.OPTIONAL)) flags |= 2;      // optional flag
        else if (isToken(TokenKind.DEFAULT)) { flags |= 1; requireToken(); }  // default flag and its value
        else return flags;
        // This moves past the modifier, or past the DEFAULT value, so the current token becomes
        // the separator or the closing brace.
        requireToken();
        return flags;
    }

    /**
     * Builds the tag value associated with the current tag.
     *
     * @param isImplicit  whether or not this tag is implicit. The value
     *                    of this parameter is updated.
     *
     * @return the created tag or -1 if the current token is not a tag.
     */
    private int parseTag(boolean [] isImplicit)
    {
        if (isToken(TokenKind.TAG_OPEN))
        {
            requireToken();  // Read parameter.
            // Tag classes: 0 universal, 1 application, 2 context, 3 private.
            int tagClass = 2;
            if (isToken(TokenKind.PRIVATE))
            {
                tagClass = 3;
                requireToken();
            }
            else if (isToken(TokenKind.APPLICATION))
            {
                tagClass = 1;
                requireToken();
            }
            else if (isToken(TokenKind.UNIVERSAL))
            {
                tagClass = 0;
                requireToken();
            }
            expect(TokenKind.NUMERIC);
            String number = token.text;
            requireToken();
            expect(TokenKind.TAG_CLOSE);
            requireToken(); // Read next thing
            // Integer.parseInt throws NumberFormatException, not a syntax error, when the number
            // does not fit in an int.
            int tag = Asn1Util.encodeTag(tagClass, Integer.parseInt(number));
            // When the tag is neither IMPLICIT nor EXPLICIT, isImplicit stays false and the tag is
            // applied explicitly.
            if ((isImplicit[0] = isToken(TokenKind.IMPLICIT)) == true) requireToken();
            if (! isImplicit[0] && isToken(TokenKind.EXPLICIT)) requireToken();
            return tag;
        }
        return -1;
    }

    /**
     * Sets the tag on this type (if not -1) and returns the new type.
     *
     * @param isImplicit  whether it is implicitly tagged or not.
     * @param tag         the tag value to set.
     * @param asnType    the type to update.
     *
     * @return the tagged type value.
     */
    private AsnType applyTag(boolean isImplicit, int tag, AsnType asnType)
    {
        // The value -1 means no tag was given, so the type is returned unchanged.
        if (tag != -1)
            return isImplicit
                ? asnType.withTag(tag)
                : asnType.withExplicitTag(tag);
        return asnType;
    }

    /**
     * Parses off statements and places them in the registry.
     */
    private void parseDefinitions()
    {
        while (nextToken())
        {
            if (isToken(TokenKind.IDENTIFIER)) parseDefinition();
            else throw new TypeSyntaxException(tokenReader.getLine(),
                "Expected only type definitions.");
        }
    }

    /**
     * Parses the type definitions in the source text into an Asn1Type and
     * places those types in the registry. It uses recursive descent processing
     * to parse it into types.
     *
     * @param types   the registry where new types are stored.
     * @param source  the text with type definitions.
     */
    public static void parse(TypeRegistry types, StringBuffer source)
    {
        new TypeParser(types, source).parseDefinitions();
    }

    /**
     * Gets whether or not the current token is of the specified kind.
     *
     * @param kind  the token kind.
     *
     * @return true if matched. False otherwise.
     */
    private boolean isToken(TokenKind kind)
    {
        return token != null && token.kind == kind;
    }

    /**
     * Parses a single type statement.
     */
    private void parseDefinition()
    {
        expect(TokenKind.IDENTIFIER);
        String referencedType = token.text;
        requireToken(); // Get "::="
        expect(TokenKind.ASSIGN);
        requireToken(); // Next thing
        boolean [] isImplicit = new boolean[1];
        int tag = parseTag(isImplicit);
        AsnType asnType = null;
        // A SEQUENCE OF or SET OF type here has no element type of its own and is built in
        // parseTagged.
        if (isToken(TokenKind.CONTAINER)) asnType = parseContainer();
        else if (isToken(TokenKind.PRIMITIVE)) asnType = parsePrimitive();
        else if (isToken(TokenKind.IDENTIFIER)) asnType = parseReference();
        else if (isToken(TokenKind.SEQUENCE_OF) || isToken(TokenKind.SET_OF))
            asnType = parseTagged();
        // The list of expected kinds shown in the message leaves out SEQUENCE OF and SET OF, even
        // though both are accepted above.
        if (asnType == null) TypeSyntaxException.throwExpected(tokenReader.getLine(),
            token, new TokenKind[] {TokenKind.CONTAINER, TokenKind.PRIMITIVE,
                TokenKind.IDENTIFIER});
        asnType = applyTag(isImplicit[0], tag, asnType);
        // The name is applied after tagging, so the tagged type is the one registered under this
        // name.
        asnType = asnType.withName(referencedType);
        // Types are registered as each definition is parsed, so a definition can refer only to
        // names defined earlier in the text or already registered.
        registry.register(asnType);
    }

    /**
     * Verifies that the next token has the specified kind.
     *
     * @param kind  the desired token kind.
     */
    private void expect(TokenKind kind)
    {
        // When the input has run out, token is null and building this message throws
        // NullPointerException.
        if (! isToken(kind)) throw new TypeSyntaxException(tokenReader.getLine(),
            MessageUtils.builder("Expecting token: ").append(kind.label).append("  got token: ").append(
                token.kind.label).toString());
    }

    /**
     * Parses a tagged type like SEQUENCE OF or SET OF.
     *
     * @return the tagged type.
     */
    private AsnType parseTagged()
    {
        String container = token.text;
        requireToken(); // Reference
        AsnType asnType = null;
        if (isToken(TokenKind.CONTAINER)) asnType = parseContainer();
        else if (isToken(TokenKind.PRIMITIVE)) asnType = parsePrimitive();
        else if (isToken(TokenKind.IDENTIFIER)) asnType = parseReference();
        else if (isToken(TokenKind.SEQUENCE_OF) || isToken(TokenKind.SET_OF))
            asnType = parseTagged();
        // This checks the container text, not asnType, so an element type that matched none of the
        // kinds reaches ContainerTypes.create as null.
        if (container == null) TypeSyntaxException.throwExpected(tokenReader.getLine(),
            token, new TokenKind[] {TokenKind.CONTAINER, TokenKind.PRIMITIVE,
                TokenKind.IDENTIFIER});
        asnType = ContainerTypes.create(container, asnType);
        if (asnType == null) throw new TypeSyntaxException(tokenReader.getLine(),
            MessageUtils.concat("Invalid container: ", container));
        return asnType;
    }

    /**
     * Builds a complex type, except those of type OF.
     *
     * @return the created type.
     */
    private AsnType parseContainer()
    {
        String container = token.text;
        // parseComponents expects the current token to be the opening brace.
        requireToken(); // Get {
        AsnType asnType = ContainerTypes.create(container, parseComponents());
        if (asnType == null) throw new TypeSyntaxException(tokenReader.getLine(),
            MessageUtils.concat("Invalid container: ", container));
        return asnType;
    }

    /**
     * Builds a primitive type.
     *
     * @return the created type.
     */
    private AsnType parsePrimitive()
    {
        expect(TokenKind.PRIMITIVE);
        String primitive = token.text;
        AsnType asnType = PrimitiveTypes.forName(primitive);
        if (asnType == null) throw new TypeSyntaxException(tokenReader.getLine(),
            MessageUtils.concat("Invalid primitive: ", primitive));
        return asnType;
    }

    /**
     * Builds a reference to another type.
     *
     * @return the created type.
     */
    private AsnType parseReference()
    {
        expect(TokenKind.IDENTIFIER);
        String referencedType = token.text;
        return registry.lookup(referencedType);
    }

    /**
     * Parses a set of components used in collections of type SEQUENCE, SET,
     * and CHOICE.
     *
     * @return the array of component types.
     */
    private TypedIdentifier [] parseComponents()
    {
        expect(TokenKind.BLOCK_OPEN);
        List components = new ArrayList();
        do
        {
            requireToken(); // Component Name
            components.add(parseComponent());
        }
        while (isToken(TokenKind.SEPARATOR));
        expect(TokenKind.BLOCK_CLOSE);
        // An empty block "{}" fails, because every pass reads a component name.
        return (TypedIdentifier []) components.toArray(
            new TypedIdentifier[components.size()]);
    }

    /**
     * Parses off a single component of a collection.
     *
     * @return the component.
     */
    private TypedIdentifier parseComponent()
    {
        expect(TokenKind.IDENTIFIER);
        String name = token.text;
        requireToken(); // Next Token
        boolean [] isImplicit = new boolean[1];
        int tag = parseTag(isImplicit);
        int flags = 0;
        AsnType asnType = null;
        if (isToken(TokenKind.CONTAINER))
        {
            asnType = parseContainer();
        }
        else if (isToken(TokenKind.IDENTIFIER))
        {
            String reference = token.text;
            // A referenced name must already be registered; otherwise lookup throws.
            asnType = registry.lookup(reference);
        }
        else if (isToken(TokenKind.PRIMITIVE))
        {
            String primitive = token.text;
            // An unknown primitive name returns null here and is not reported, unlike in
            // parsePrimitive.
            asnType = PrimitiveTypes.forName(primitive);
        }
        else if (isToken(TokenKind.SEQUENCE_OF) || isToken(TokenKind.SET_OF))
        {
            asnType = parseTagged();
        }
        else TypeSyntaxException.throwExpected(tokenReader.getLine(), token,
            new TokenKind[] {TokenKind.IDENTIFIER, TokenKind.SEQUENCE_OF,
                TokenKind.SET_OF});
        // Modifiers are read after the type and before the tag is applied, so the tag wraps the
        // type but the flags stay on the component.
        flags = parseModifiers(flags);
        asnType = applyTag(isImplicit[0], tag, asnType);
        return new TypedIdentifier(name, asnType, flags);
    }

    /**
     * If nextToken returns false, this method throws an exception.
     */
    private void requireToken()
    {
        if (! nextToken()) throw new TypeSyntaxException(tokenReader.getLine(),
            "Unexpected end of tokens.");
    }

    /**
     * Gets the next token read by the TokenReader.
     *
     * @return true if a token was parsed. False if not.
     */
    private boolean nextToken()
    {
        // Stores the new token even when it is null, so isToken returns false after the input
        // ends.
        return (token = tokenReader.nextToken()) != null;
    }
}
