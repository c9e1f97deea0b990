package com.rsa.cryptoj.keys;

/**
 * Contains a parsed interpretation of text.
 */
final class Token
{
    /**
     * The kind of token this represents.
     */
    final TokenKind kind;

    /**
     * The text associated with the token.
     */
    final String text;

    /**
     * Builds a Token from the specified kind and text.
     *
     * @param kind  the kind of token.
     * @param text  the text used to build this token.
     */
    Token(TokenKind kind, String text)
    {
        // Fields are final, so a token is never changed after it is made.
        this.kind = kind;
        this.text = text;
    }
}
