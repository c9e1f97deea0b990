/*
 * Validates a byte buffer with an offset and a length in two parallel families. The checkInput
 * methods throw JSAFE_InputException, and the checkInputState methods throw
 * JSAFE_InvalidUseException with the same messages. Both reject a null buffer, a negative offset,
 * a negative length and a length past the end. The output variants also require a non-null output
 * buffer and a non-negative output offset, and only checkInputStateOutput checks the output's
 * remaining room.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.JSAFE_InputException;
import com.rsa.jsafe.JSAFE_InvalidUseException;

public class BufferChecks
{
   /**
    * Uses length 0, so offset may equal input.length but not exceed it. With 16 bytes, offset 16
    * passes and offset 17 fails because 0 > -1.
    */
   public static void checkInput(byte[] input, int offset)
      throws JSAFE_InputException
   {
      checkInputRange(input, offset, 0);
   }

   public static void checkInputRange(byte[] input, int offset, int length)
      throws JSAFE_InputException
   {
      if (input == null)
      {
         throw new JSAFE_InputException("Input buffer is null.");
      }
      if (offset < 0)
      {
         throw new JSAFE_InputException("Invalid value for input buffer offset, must be >= 0.");
      }
      if (length < 0)
      {
         throw new JSAFE_InputException("Invalid value for input length, must be >= 0.");
      }
      // Subtracting instead of adding avoids int overflow. With offset Integer.MAX_VALUE and
      // length 1, offset + length would wrap negative, while input.length - offset stays in range
      // because both values are non-negative.
      if (length > input.length - offset)
      {
         throw new JSAFE_InputException("Invalid value for input length, must not be greater than the number of available bytes.");
      }
   }

   /**
    * The output buffer's capacity is not compared with length here.
    */
   public static void checkInputOutput(byte[] input, int offset, int length, byte[] output, int outputOffset)
      throws JSAFE_InputException
   {
      checkInputRange(input, offset, length);
      if (output == null)
      {
         throw new JSAFE_InputException("Output buffer is null.");
      }
      if (outputOffset < 0)
      {
         throw new JSAFE_InputException("Invalid value for output buffer offset, must be >= 0.");
      }
   }

   public static void checkInputState(byte[] input, int offset)
      throws JSAFE_InvalidUseException
   {
      checkInputStateRange(input, offset, 0);
   }

   public static void checkInputStateRange(byte[] input, int offset, int length)
      throws JSAFE_InvalidUseException
   {
      if (input == null)
      {
         throw new JSAFE_InvalidUseException("Input buffer is null.");
      }
      if (offset < 0)
      {
         throw new JSAFE_InvalidUseException("Invalid value for input buffer offset, must be >= 0.");
      }
      if (length < 0)
      {
         throw new JSAFE_InvalidUseException("Invalid value for input length, must be >= 0.");
      }
      if (length > input.length - offset)
      {
         throw new JSAFE_InvalidUseException("Invalid value for input length, must not be greater than the number of available bytes.");
      }
   }

   public static void checkInputStateOutput(byte[] input, int offset, int length, byte[] output, int outputOffset)
      throws JSAFE_InvalidUseException
   {
      checkInputStateRange(input, offset, length);
      if (output == null)
      {
         throw new JSAFE_InvalidUseException("Output buffer is null.");
      }
      if (outputOffset < 0)
      {
         throw new JSAFE_InvalidUseException("Invalid value for output buffer offset, must be >= 0.");
      }
      // The output must hold length bytes from outputOffset. With 10 bytes, offset 4 and length 7,
      // the room is 6 < 7, so it throws.
      if (output.length - outputOffset < length)
      {
         throw new JSAFE_InvalidUseException("Invalid length for output buffer.");
      }
   }
}
