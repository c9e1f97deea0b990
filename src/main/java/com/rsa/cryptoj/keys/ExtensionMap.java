/*
 * Holds certificate extensions keyed by their identifier, in insertion order. It can return an
 * extension's raw value bytes or its decoded ASN.1 value. One constructor decodes each element of
 * an extension sequence; the other uses a map given by the caller.
 */
package com.rsa.cryptoj.keys;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ExtensionMap {
   public static final int FLAG_NONE = 0;
   public static final int FLAG_CRITICAL = 1;
   public static final int FLAG_NON_CRITICAL = 2;
   public static final int FLAG_REQUIRED = 4;
   /**
    * Insertion order makes getOids and toString follow the encoding order. A later extension with
    * the same identifier replaces the earlier one but keeps the earlier slot.
    */
   Map entries = new LinkedHashMap();
   final int flags;

   public ExtensionMap(Asn1Value extensions, int flags) {
      this.flags = flags;

      for(int i = 0; i < extensions.size(); ++i) {
         CertExtension extension = new CertExtension(extensions.elementAt(i), flags);
         this.entries.put(extension.getExtensionId(), extension);
      }

   }

   /**
    * Keeps the caller's map itself, so later changes the caller makes to that map show through
    * here.
    */
   public ExtensionMap(Map entries, int flags) {
      this.flags = flags;
      this.entries = entries;
   }

   CertExtension getEntry(ObjectIdentifier2 oid) {
      return (CertExtension)this.entries.get(oid);
   }

   public byte[] getValue(ObjectIdentifier2 oid) {
      CertExtension extension = this.getEntry(oid);
      return extension == null ? null : extension.getValueBytes();
   }

   public Asn1Value getSequence(ObjectIdentifier2 oid) {
      CertExtension extension = this.getEntry(oid);
      return extension == null ? null : extension.parseValue();
   }

   /**
    * Returns the map's live key set, not a copy.
    */
   public Set getOids() {
      return this.entries.keySet();
   }

   @Override
   public String toString() {
      StringBuffer buffer = new StringBuffer();
      buffer.append(this.entries.size());
      buffer.append(" present");
      buffer.append(ByteUtil.NEWLINE);
      Iterator iterator = this.entries.values().iterator();

      while(iterator.hasNext()) {
         CertExtension extension = (CertExtension)iterator.next();
         buffer.append("  [ ");
         buffer.append(ByteUtil.NEWLINE);
         buffer.append(extension.toString());
         buffer.append("  ]");
         buffer.append(ByteUtil.NEWLINE);
      }

      return buffer.toString();
   }
}
