package com.rsa.cryptoj.keys;

/**
 * Thrown by the type parser if it does not understand the type declarations.
 */
public class TypeSyntaxException extends Asn1Exception
{
    /**
     * The exception constructor.
     *
     * @param line     the line number of the syntax error.
     * @param message  the message describing the problem.
     */
    public TypeSyntaxException(int line, String message)
    {
        // The line number is appended to the message, so callers see it in getMessage.
        super(message + " @ line " + line);
    }

    /**
     * Throws the exception that says we got one token but expected another.
     *
     * @param line      the line number.
     * @param found     the found token.
     * @param accepted  the expected token kinds.
     */
    static void throwExpected(int line, Token found, TokenKind [] accepted)
    {
        StringBuffer error = new StringBuffer("Expected one of [");
        for (int i = 0; i < accepted.length; i++)
        {
            error.append(accepted[i].label);
            // Puts a comma between entries but not after the last.
            if (i < accepted.length - 1) error.append(", ");
        }
        // found must not be null; at the end of input this throws NullPointerException before the
        // syntax exception is built.
        error.append("]  got ").append(found.kind.label);
        throw new TypeSyntaxException(line, error.toString());
    }
}
