/*
 * Represents an ASN.1 ANY type. The shared INSTANCE has no tag (-1) and so matches any tag, while
 * copyWithTags makes tagged variants. Decoding copies the raw bytes of the element at the stream's
 * position into an AnyValue, whose type keeps this type's explicit tag and takes the element's
 * actual identifier as its implicit tag.
 */
package com.rsa.cryptoj.keys;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class AnyTag
   extends AsnType
{
   public static final AnyTag INSTANCE = new AnyTag();

   private AnyTag()
   {
      super(-1, -1, -1, null);
   }

   private AnyTag(int explicitTag, int implicitTag, String name)
   {
      super(explicitTag, implicitTag, -1, name);
   }

   /**
    * Writes the header bytes, then either the primitive contents or, for a constructed element,
    * each nested value recursively in order, followed by another getHeaderBytes call.
    */
   private static void writeEncoding(OutputStream out, BerInputStream in)
      throws IOException
   {
      out.write(in.getHeaderBytes());
      if (in.isConstructed())
      {
         while (in.nextValue())
         {
            writeEncoding(out, in);
         }
         out.write(in.getHeaderBytes());
      }
      else
      {
         out.write(in.readContents());
      }
   }

   @Override
   AsnType copyWithTags(int explicitTag, int implicitTag, String name)
   {
      return new AnyTag(explicitTag, implicitTag, name);
   }

   @Override
   boolean matchesTag(int tag)
   {
      // An untagged ANY accepts every tag. A tagged copy accepts only its own tag.
      return getTag() == -1 || tag == getTag();
   }

   @Override
   boolean sameDefinition(AsnType other)
   {
      // Untagged matches every definition. Otherwise the explicit tags must be equal, and the
      // implicit tag must be unset or equal.
      return getTag() == -1 || (getExplicitTag() == other.getExplicitTag() && (getImplicitTag() == -1 || getImplicitTag() == other.getImplicitTag()));
   }

   @Override
   public int getTagValue()
   {
      return getTag();
   }

   @Override
   Asn1Value decodeImplicit(BerInputStream in)
      throws IOException
   {
      return decodeContent(in);
   }

   @Override
   Asn1Value decodeContent(BerInputStream in)
      throws IOException
   {
      // The identifier is read before writeEncoding walks the element, and it becomes the implicit
      // tag of the result.
      int identifier = in.getIdentifier();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      writeEncoding(out, in);
      byte[] encoding = out.toByteArray();
      return new AnyValue((AnyTag)copyWithTags(getExplicitTag(), identifier, null), false, encoding);
   }

   public String toString()
   {
      StringBuilder builder = new StringBuilder();
      builder.append(super.toString());
      builder.append("ANY");
      return builder.toString();
   }
}
