package com.rsa.cryptoj.keys;

import java.util.Iterator;

/**
 * Used to read off tokens from a character reader.
 */
final class TokenReader
{
    /**
     * The text matches the start of no known token.
     */
    private final static int STATE_START = 0;

    /**
     * The text is only a prefix of longer known tokens.
     */
    private final static int STATE_WORD = 1;

    /**
     * The text matches a known token and is also a prefix of a longer one.
     */
    private final static int STATE_SYMBOL = 2;

    /**
     * The text matches a known token exactly and starts no longer one.
     */
    private final static int STATE_END = 3;

    /**
     * The reader from which tokens are read.
     */
    private CharScanner reader;

    /**
     * Creates a TokenReader for the supplied text.
     *
     * @param buffer  the source text.
     */
    TokenReader(StringBuffer buffer)
    {
        reader = new CharScanner(buffer);
    }

    /**
     * Reads a token that is not a known keyword or symbol.
     *
     * @return the next token extracted from the source.
     */
    private Token readToken()
    {
        // Reached when the text read so far starts no known token, so the whole word is read as a
        // NUMERIC or IDENTIFIER.
        reader.skipWhitespace();
        String symbol = reader.readText();
        return TokenFactory.tokenize(symbol);
    }

    /**
     * Looks ahead to see whether the text read so far can be extended into a
     * longer known token. The reader position is restored afterwards.
     *
     * @return true if a longer token follows. False if not.
     */
    private boolean startsComponent()
    {
        reader.mark();
        try
        {
            while (reader.hasNext())
            {
                reader.advance();
                int state = classifyWord();
                if (state == STATE_START) return false;
                else if (state == STATE_WORD) continue;
                else if (state == STATE_SYMBOL || state == STATE_END) return true;
            }
            return false;
        }
        finally
        {
            // Restoring the position keeps the look-ahead from consuming input, so nextToken
            // continues from where it left off.
            reader.reset();
        }
    }

    /**
     * Classifies the text read so far against the known token texts.
     *
     * @return one of the STATE_ constants.
     */
    private int classifyWord()
    {
        String result = reader.readText();
        int state = STATE_START;
        int length = result.length();
        // A prefix that fits several known texts is classified by combining the match for each
        // one, so the result does not depend on the map's order.
        for (Iterator i = TokenKind.keys(); i.hasNext();)
        {
            String text = (String)i.next();
            if (text.startsWith(result))
            {
                if (text.length() == length)
                {
                    if (state == STATE_START) state = STATE_END;
                    else if (state == STATE_WORD) state = STATE_SYMBOL;
                }
                else
                {
                    if (state == STATE_START) state = STATE_WORD;
                    else if (state == STATE_SYMBOL || state == STATE_END)
                        state = STATE_SYMBOL;
                }
            }
        }
        return state;
    }

    /**
     * Gets the line number of the next token.
     *
     * @return the line number.
     */
    int getLine()
    {
        return reader.getLine();
    }

    /**
     * Reads the next token, preferring the longest known token text.
     *
     * @return the next token or null if one cannot be read.
     */
    Token nextToken()
    {
        // Returns null only at the end of input, which the parser treats as the end of the
        // definitions.
        if (! reader.hasNext()) return null;
        reader.beginToken();
        while (reader.hasNext())
        {
            reader.advance();
            int state = classifyWord();
            if (state == STATE_START) return readToken();
            else if (state == STATE_WORD) continue;
            else if (state == STATE_SYMBOL || state == STATE_END)
            {
                // An exact match that could still grow, such as "SET" before "SET OF", is returned
                // only when the look-ahead finds no longer token.
                if (state == STATE_END || ! startsComponent())
                    return TokenFactory.tokenize(reader.readText());
            }
        }
        // Input that ends partway through a known prefix gives null, which the parser reports as
        // an early end of input.
        return null;
    }
}
