package com.rsa.cryptoj.keys;

/**
 * Builds tokens for our parser from raw input text.
 */
final class TokenFactory
{
    /**
     * Interprets the text and builds a Token object around it. The Token
     * object captures the text and the kind of token parsed from it.
     *
     * @param tokenText  the raw token text.
     *
     * @return the created token.
     */
    static Token tokenize(String tokenText)
    {
        TokenKind kind = TokenKind.byText(tokenText);
        // Text that matches no known token is classed by its first character only, so "3abc"
        // becomes NUMERIC.
        if (kind == null) kind = defaultKind(tokenText);
        return kind.newToken(tokenText);
    }

    /**
     * Figures out the kind of token in use when all else fails.
     *
     * @param tokenText  raw text in unknown format.
     *
     * @return the kind of token.
     */
    private static TokenKind defaultKind(String tokenText)
    {
        // Empty text would throw StringIndexOutOfBoundsException here.
        return Character.isDigit(tokenText.charAt(0))
            ? TokenKind.NUMERIC
            : TokenKind.IDENTIFIER;
    }
}
