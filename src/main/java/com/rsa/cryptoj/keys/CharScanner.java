package com.rsa.cryptoj.keys;

/**
 * Walks the characters of the type definition text for TokenReader: the current token runs from
 * its start to the position, which advance() moves one character on.
 */
final class CharScanner
{
    /**
     * Copied once from the buffer, so later changes to the StringBuffer are not seen.
     */
    private final String text;
    private int start;
    private int position;
    private int marked;
    /**
     * Lines count from 1 and grow only in beginToken, for each '\n' it skips.
     */
    private int line = 1;

    CharScanner(StringBuffer buffer)
    {
        text = buffer.toString();
    }

    /**
     * Whether anything but white space is left from the position on.
     */
    boolean hasNext()
    {
        // Only looks ahead; neither the position nor the line count moves.
        for (int i = position; i < text.length(); i++)
            if (!Character.isWhitespace(text.charAt(i)))
                return true;
        return false;
    }

    /**
     * Skips the white space before the next token, counting lines, and starts the token there.
     */
    void beginToken()
    {
        // Only '\n' ends a line, so text using a lone '\r' stays on one line.
        while (position < text.length() && Character.isWhitespace(text.charAt(position)))
        {
            if (text.charAt(position) == '\n')
                line++;
            position++;
        }
        start = position;
    }

    void advance()
    {
        position++;
    }

    /**
     * Saves only the position; start and line are left alone, and reset() does not restore them.
     */
    void mark()
    {
        marked = position;
    }

    void reset()
    {
        position = marked;
    }

    /**
     * Moves the position to the end of the current word: a token that is not a keyword or a
     * symbol ends at white space or at one of the symbol characters.
     */
    void skipWhitespace()
    {
        while (position < text.length())
        {
            char c = text.charAt(position);
            if (Character.isWhitespace(c) || "{}[](),:".indexOf(c) >= 0)
                break;
            position++;
        }
    }

    String readText()
    {
        // advance() has no upper bound, so the position can pass the end; clamping keeps substring
        // in range.
        String result = text.substring(start, Math.min(position, text.length()));
        return result;
    }

    int getLine()
    {
        return line;
    }
}
