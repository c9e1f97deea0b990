/*
 * Produces the dump in toString: dump walks the 16-aligned rows covering the range, writing the
 * row offset at the start of each row, three characters per position, and the ASCII column when a
 * row ends. The position field and the 16-character asciiBuffer are shared state that those
 * helpers read and update as the walk proceeds.
 */
package com.rsa.cryptoj.keys;

/**
 * Formats a range of bytes as a hex dump with an ASCII column, 16 bytes per row.
 */
public final class HexDumper
{
    private final byte[] data;
    private final int startOffset;
    private final int length;
    private final StringBuffer asciiBuffer = new StringBuffer("                ");
    private final StringBuffer output = new StringBuffer();
    private int position;

    public HexDumper(byte[] src)
    {
        this(src, 0, src.length);
    }

    public HexDumper(byte[] src, int start)
    {
        this(src, start, src.length - start);
    }

    private HexDumper(byte[] src, int start, int len)
    {
        this.startOffset = start;
        this.length = len;
        this.data = src;
    }

    private String toPaddedHex(int value, int digits)
    {
        // The mask keeps only the low 4*digits bits, so a byte of -1 prints as ff rather than
        // ffffffff; a short result is then left-padded, so 5 with four digits becomes 0005.
        String result = Integer.toHexString(value & ((1 << 4 * digits) - 1));
        if(result.length() < digits)
        {
            StringBuffer x = new StringBuffer(result);
            for(int i = 0; i < digits - result.length(); i++)
                x.insert(0, '0');
            result = x.toString();
        }
        return result;
	}

    private void dump()
    {
        // Rows are aligned to 16 bytes; positions outside the range are padded with blanks.
        this.position = this.startOffset - this.startOffset % 16;

        int end = this.startOffset + this.length;
        // Rounds the end up to a multiple of 16; start 5 and length 20 give positions 0 to 31 over
        // two rows, with 0 to 4 and 25 to 31 left blank.
        int moduloSixteen = end % 16;
        if(moduloSixteen != 0)
            end = end - moduloSixteen + 16;
        for(; this.position < end; position+=1)
        {
            if(this.position % 16 == 0)
                this.appendRowOffset();

            if(this.position >= this.startOffset && this.position < this.startOffset + this.length)
                this.appendHexByte();
            else
                output.append("   ");

            if((position + 1) % 16 == 0)
                this.appendAsciiColumn();
        }
    }

    private void appendRowOffset()
    {
        int alignTo16 = this.position - this.position % 16;
        output.append("  ").append(this.toPaddedHex(alignTo16, 4)).append(": ");
    }

    private void appendHexByte()
    {
        output.append(this.toPaddedHex(this.data[this.position], 2)).append(" ");
        // Only 0x20 to 0x7E show as characters; negative bytes fail the lower bound and show as a
        // dot. Blank positions leave the buffer's space untouched.
        if(this.data[this.position] >= 0x20 && this.data[this.position] < 0x7F)
            this.asciiBuffer.setCharAt(this.position % 0x10, (char)this.data[this.position]);
        else
            this.asciiBuffer.setCharAt(this.position % 0x10, '.');
    }

    private void appendAsciiColumn()
    {
        output.append("[").append(this.asciiBuffer).append("]\n");
        // Resetting here keeps characters from one row out of the next.
        for(int i = 0; i < 16; i++)
            this.asciiBuffer.setCharAt(i, ' ');
    }

    @Override
	public String toString()
    {
        // Output is cleared on each call, so every toString call returns the dump once.
        this.output.setLength(0);
        this.dump();
        return this.output.toString();
    }
}
