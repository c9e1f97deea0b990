/*
 * Reads BER-encoded data one value header at a time from a stream, buffer, channel or array. Each
 * nextValue call first skips any unread content of the previous primitive, then reads the tag and
 * length into headerBuffer, advances the absolute position and checks the value against the ends
 * of its enclosing constructed values. Those ends live in currentEnd, parentEnd and a stack saved
 * per constructed value, so nextValue can return false when a constructed value ends, either by
 * position or by an end-of-contents marker. After a primitive header, its content is read through
 * the InputStream methods or readContents. Non-minimal encodings are accepted but clear
 * wellFormed.
 */
package com.rsa.cryptoj.keys;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

public final class BerInputStream
  extends InputStream
{
  private static final int HIGH_TAG_NUMBER = 31;
  
  private static final int BYTE_MASK = 255;
  
  private static final int CONSTRUCTED_BIT = 32;
  
  private static final int SHORT_FORM_MAX = 127;
  
  private static final int MAX_TAG_BYTES = 3;
  
  private static final int MAX_TAG_FIELD_BYTES = 6;
  
  private static final long MAX_PRIMITIVE_LENGTH = 1073741824L;
  
  private static final int MAX_NESTING_DEPTH = 128;
  
  private static final int MAX_LENGTH_OCTETS = 8;
  
  private static final int MAX_TAG_OCTETS = 6;
  
  private static final int MAX_LENGTH_FIELD_BYTES = 9;
  
  private static final int MAX_HEADER_BYTES = 15;
  
  private static final int COPY_BUFFER_SIZE = 4096;
  
  private static final String MAX_DEPTH_MSG = "Maximum nested ASN.1 constructed value depth exceeded.";
  
  private static final String NESTED_EXCEEDS_MSG = "Nested BER Data Value extends past the end of a surrounding constructed value.";
  
  public static final long INDEFINITE_LENGTH = -1L;
  
  private final InputStream source;
  
  /**
   * Holds only the current header: one identifier octet, up to five tag octets, and one plus up to
   * eight length octets, which is 15.
   */
  private final byte[] headerBuffer = new byte[15];
  
  private int headerLength = 0;
  
  private int headerOffset = 0;
  
  private int tagClass;
  
  private boolean constructed;
  
  private int tagNumber;
  
  private long contentLength;
  
  /**
   * Content bytes still unread in the current primitive; an int suffices because nextValue caps
   * primitive content at 1 GiB.
   */
  private int remainingContent;
  
  /**
   * Absolute count of bytes consumed from the source, headers and content alike; every end limit
   * is compared against it.
   */
  private long position;
  
  private boolean wellFormed;
  
  private int depth = 0;
  
  /**
   * Saved enclosing limits, one per open constructed value; the stack starts at eight entries and
   * doubles, while depth is capped at 128.
   */
  private long[] endStack = new long[8];
  
  /**
   * End position of the innermost constructed value when its length is definite, or -1 when it is
   * indefinite or none is open.
   */
  private long currentEnd = -1L;
  
  /**
   * Tightest known limit for the next value: the end of the nearest definite enclosing value, less
   * two bytes for each indefinite level inside it, or -1 when unbounded.
   */
  private long parentEnd = -1L;
  
  private boolean contentPending;
  
  private BerInputStream(InputStream source)
  {
    this.source = source;
  }
  
  public static BerInputStream fromStream(InputStream source)
  {
    return new BerInputStream(source);
  }
  
  public static BerInputStream fromBuffer(ByteBuffer buffer)
  {
    return new BerInputStream(new ByteBufferInputStream(buffer));
  }
  
  public static BerInputStream fromChannel(ReadableByteChannel channel)
  {
    return new BerInputStream(Channels.newInputStream(channel));
  }
  
  public static BerInputStream fromBytes(byte[] data)
  {
    return new BerInputStream(new ByteArrayInputStream(data));
  }
  
  private void fill(int minBytes, int maxBytes)
    throws IOException
  {
    fillRequired(minBytes, maxBytes, true);
  }
  
  private boolean fillRequired(int minBytes, int maxBytes, boolean required)
    throws IOException
  {
    // Only the required path throws; nextValue passes required as false at top level, so a clean
    // end of input there just returns false.
    boolean success = readAvailable(minBytes, maxBytes);
    if ((!success) && (required)) {
      throw new EOFException("Premature EOF on BER Channel.");
    }
    return success;
  }
  
  private boolean readAvailable(int minBytes, int maxBytes)
    throws IOException
  {
    assert ((minBytes > 0) && (maxBytes > 0) && (minBytes <= maxBytes));
    int available = headerLength - headerOffset;
    if (available >= minBytes) {
      return true;
    }
    int targetAvail = minBytes + available;
    do
    {
      try
      {
        // Appends after the bytes already buffered for this header.
        int readLen = source.read(headerBuffer, headerLength, maxBytes);
        if (readLen == -1) {
          return false;
        }
        headerLength += readLen;
        available += readLen;
        maxBytes -= readLen;
      }
      catch (ArrayIndexOutOfBoundsException e)
      {
        return false;
      }
    } while (available < targetAvail);
    return true;
  }
  
  private void pushConstructed()
  {
    // Nesting beyond 128 constructed levels is rejected before anything is saved.
    if (depth >= 128) {
      throw new Asn1Exception("Maximum nested ASN.1 constructed value depth exceeded.");
    }
    if (depth >= endStack.length) {
      growStack();
    }
    // An indefinite-length value saves the enclosing limit negated, so it can be restored on pop
    long parentEnd = currentEnd;
    // Example: inside a definite value ending at 100, an indefinite value sets parentEnd to 98; a
    // constructed child then saves -98, and popping that child restores currentEnd -1 and
    // parentEnd 98.
    if (parentEnd == -1L)
    {
      long grandParentEnd;
      if (this.parentEnd != -1L)
      {
        grandParentEnd = -this.parentEnd;
        
        parentEnd = grandParentEnd;
      }
    }
    endStack[depth] = parentEnd;
    depth += 1;
  }
  
  private void growStack()
  {
    long[] newStack = new long[endStack.length * 2];
    System.arraycopy(endStack, 0, newStack, 0, depth);
    endStack = newStack;
  }
  
  private void popConstructed()
  {
    if (depth == 0) {
      throw new Asn1Exception("Unexpected end marker at top level.");
    }
    // A non-negative entry restores a definite parent, -1 means no limit at all, and any other
    // negative value is a negated limit under an indefinite parent.
    long parentEnd = endStack[(--depth)];
    if (parentEnd < 0L) {
      if (parentEnd == -1L) {
        currentEnd = parentEnd;
      } else {
        currentEnd = -1L;
        parentEnd = -parentEnd;
      }
    } else {
      currentEnd = parentEnd;
    }
    this.parentEnd = parentEnd;
  }
  
  private void readTag()
    throws IOException
  {
    assert (headerOffset < headerLength);
    // The identifier octet packs the class in its top two bits, the constructed flag in bit 6 and
    // a tag number up to 30 in the low five bits; 31 there selects the multi-octet tag form.
    int b1 = headerBuffer[(headerOffset++)];
    
    tagClass = (b1 >> 6 & 0x3);
    constructed = ((b1 & 0x20) != 0);
    int tagNumber = b1 & 0x1F;
    if (tagNumber == 31)
    {
      tagNumber = 0;
      int octets = 0;
      do
      {
        // Each continuation octet adds seven bits; a value above 2^24-1 before the next shift, or
        // a sixth octet, is rejected, so the result always fits in an int.
        if ((tagNumber > 16777215) || (octets >= 5)) {
          throw new Asn1Exception("Maximum tag value exceeded for BER Data Value.");
        }
        // Ensures at least one more header byte is buffered.
        fill(1, 2);
        
        b1 = headerBuffer[(headerOffset++)];
        tagNumber = tagNumber << 7 | b1 & 0x7F;
        // A zero value means a leading zero group, and a final value below 31 should have used the
        // short form; both are accepted but clear wellFormed.
        if (tagNumber == 0) {
          wellFormed = false;
        }
        octets++;
      } while (b1 < 0);
      if (tagNumber < 31) {
        wellFormed = false;
      }
    }
    this.tagNumber = tagNumber;
  }
  
  private void readLength()
    throws IOException
  {
    fill(1, 1);
    
    int b = headerBuffer[(headerOffset++)];
    long len;
    // High bit clear means the short form: the byte itself is the length, 0 to 127.
    if (b >= 0)
    {
      len = b;
    }
    else
    {
      int lenBytes = b & 0x7F;
      // 0x80 means indefinite length, returned as -1 and allowed only on constructed values.
      if (lenBytes == 0)
      {
        len = -1L;
        if (!constructed) {
          throw new Asn1Exception("Encountered non-constructed BER Data Value with indefinite length.");
        }
        wellFormed = false;
      }
      else
      {
        if (lenBytes > 8) {
          throw new Asn1Exception("Too many octets supplied for length of BER Data Value. (Number of octets = " + lenBytes + ", Depth = " + depth + ", Position = " + position + ")");
        }
        fill(lenBytes, lenBytes);
        // Long form, e.g. 82 01 00: two length octets giving 256; a leading zero octet or a result
        // of 127 or less is accepted but clears wellFormed.
        len = headerBuffer[(headerOffset++)] & 0xFF;
        if (len == 0L) {
          wellFormed = false;
        }
        while (--lenBytes > 0) {
          len = len << 8 | headerBuffer[(headerOffset++)] & 0xFF;
        }
        // With eight octets the top bit can make the long negative; BigInteger rebuilds the
        // unsigned value for the message.
        if (len < 0L)
        {
          BigInteger integer = BigInteger.valueOf(0x7FFFFFFFFFFFFFFFL & len).setBit(63);
          
          throw new Asn1Exception("BER Data Value content too long. (BER Data Value Length = " + integer + ", Depth = " + depth + ", Position = " + position + ")");
        }
        if (len <= 127L) {
          wellFormed = false;
        }
      }
    }
    contentLength = len;
  }
  
  public int copyHeader(byte[] into, int offset)
  {
    System.arraycopy(headerBuffer, 0, into, offset, headerLength);
    return headerLength;
  }
  
  public boolean nextValue()
    throws IOException
  {
    // Skips any unread content of the previous primitive so the source sits at the next header.
    close();
    headerLength = 0;
    headerOffset = 0;
    tagClass = 0;
    constructed = false;
    tagNumber = 0;
    contentLength = 0L;
    wellFormed = false;
    // Reaching the recorded end of a definite constructed value closes it: its limits are popped
    // and false signals that its children are done.
    if (position == currentEnd)
    {
      popConstructed();
      return false;
    }
    try
    {
      // End of input is allowed only at depth zero; inside a constructed value it throws
      // EOFException.
      if (!fillRequired(1, 2, depth > 0)) {
        return false;
      }
      wellFormed = true;
      
      readTag();
      readLength();
      assert (headerLength == headerOffset);
    }
    finally
    {
      // Position advances by the header bytes read even when tag or length parsing throws.
      position += headerLength;
    }
    long parentEnd;
    if ((parentEnd = this.parentEnd) != -1L)
    {
      long cl = contentLength;
      // An indefinite length cannot be checked against the limit here; only definite lengths are.
      if ((cl != -1L) && 
        (position + cl > parentEnd)) {
        throw new Asn1Exception("Nested BER Data Value extends past the end of a surrounding constructed value.");
      }
    }
    if (constructed)
    {
      pushConstructed();
      long cl = contentLength;
      if (cl == -1L)
      {
        currentEnd = -1L;
        if ((parentEnd = this.parentEnd) != -1L)
        {
          // Two bytes are reserved for this value's own end-of-contents marker, so its children
          // must end before the enclosing limit minus two.
          parentEnd -= 2L;
          this.parentEnd = parentEnd;
          if (position > parentEnd) {
            throw new Asn1Exception("Nested BER Data Value extends past the end of a surrounding constructed value.");
          }
        }
      }
      else
      {
        // A definite constructed value becomes the limit for its children, e.g. a header ending at
        // position 10 with length 20 gives 30.
        parentEnd = position + cl;
        currentEnd = parentEnd;
        this.parentEnd = parentEnd;
      }
    }
    else
    {
      // Class 0, tag 0, length 0 is the end-of-contents marker 00 00; it must use the short length
      // form and may only close an indefinite value.
      if ((tagClass == 0) && (tagNumber == 0) && (contentLength == 0L))
      {
        if (!wellFormed) {
          throw new Asn1Exception("Incorrectly encoded constructed value end marker.");
        }
        if (currentEnd != -1L) {
          throw new Asn1Exception("Unexpected end marker in definite length encoded constructed value.");
        }
        popConstructed();
        return false;
      }
      // Primitive content over 1 GiB is rejected, which also keeps the int cast below exact.
      if (contentLength > 1073741824L) {
        throw new Asn1Exception("Primitive content too large: " + contentLength);
      }
      contentPending = true;
      remainingContent = ((int)contentLength);
    }
    return true;
  }
  
  public int getTagClass()
  {
    return tagClass;
  }
  
  public void writeHeaderTo(ByteBuffer buffer)
  {
    buffer.put(headerBuffer, 0, headerLength);
  }
  
  public boolean isConstructed()
  {
    return constructed;
  }
  
  public void close()
    throws IOException
  {
    // Unlike a usual InputStream close, this discards the rest of the current primitive's content
    // and leaves the source open, so nextValue can continue.
    contentPending = false;
    int remaining = remainingContent;
    if (remaining > 0)
    {
      // Uses a scratch buffer of at most 4096 bytes; end of input before the content is exhausted
      // throws EOFException.
      byte[] buffer = new byte[Math.min(remaining, 4096)];
      do
      {
        int sublen = Math.min(remainingContent, buffer.length);
        
        int readLen = source.read(buffer, 0, sublen);
        if (readLen == -1) {
          throw new EOFException("Unexpected EOF");
        }
        remainingContent -= readLen;
        position += readLen;
      } while (remainingContent > 0);
    }
  }
  
  public int getTagNumber()
  {
    return tagNumber;
  }
  
  public int getIdentifier()
  {
    return Asn1Util.identifier(getTagClass(), getTagNumber());
  }
  
  public long getContentLength()
  {
    return contentLength;
  }
  
  public int getHeaderLength()
  {
    return headerLength;
  }
  
  public byte[] getHeaderBytes()
  {
    byte[] optimized = new byte[headerLength];
    System.arraycopy(headerBuffer, 0, optimized, 0, optimized.length);
    return optimized;
  }
  
  public ByteBuffer getHeaderBuffer()
  {
    return ByteBuffer.wrap(getHeaderBytes());
  }
  
  public boolean isWellFormed()
  {
    return wellFormed;
  }
  
  public long getPosition()
  {
    return position;
  }
  
  public int getDepth()
  {
    return depth;
  }
  
  public byte[] readContents()
    throws IOException
  {
    // Reads exactly the remaining content of the current primitive, so after partial reads through
    // read() only the rest is returned.
    byte[] result = new byte[remainingContent];
    int totalRead = 0;
    int readLen;
    try
    {
      while (totalRead < result.length)
      {
        readLen = source.read(result, totalRead, result.length - totalRead);
        if (readLen == -1) {
          throw new Asn1Exception("Unexpected EOF");
        }
        totalRead += readLen;
      }
    }
    finally
    {
      // Counters are updated in finally so position stays accurate if the source fails midway.
      position += totalRead;
      remainingContent -= totalRead;
    }
    return result;
  }
  
  public ByteBuffer readContentsBuffer()
    throws IOException
  {
    return ByteBuffer.wrap(readContents());
  }
  
  public boolean isContentPending()
  {
    return contentPending;
  }
  
  public int read()
    throws IOException
  {
    // Content reads are allowed only after nextValue has returned a primitive; -1 marks the end of
    // that value's content, while end of input before it is an error.
    if (!contentPending) {
      throw new IOException();
    }
    if (remainingContent == 0) {
      return -1;
    }
    int result = source.read();
    if (result == -1) {
      throw new EOFException("Unexpected EOF");
    }
    remainingContent -= 1;
    position += 1L;
    return result;
  }
  
  public int read(byte[] buffer, int offset, int len)
    throws IOException
  {
    if (!contentPending) {
      throw new IOException();
    }
    int remaining = remainingContent;
    if (remaining == 0) {
      return -1;
    }
    // Reads are clipped to the current value's content so they never consume the next header.
    int readLen = len > remaining ? remaining : len;
    int result = source.read(buffer, offset, readLen);
    if (result == -1) {
      throw new Asn1Exception("Unexpected EOF");
    }
    remainingContent -= result;
    position += result;
    return result;
  }
}
