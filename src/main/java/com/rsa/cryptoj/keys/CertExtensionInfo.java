/*
 * Wraps a parsed X.509 extension sequence and answers common certificate queries about it. The
 * superclass constructor fills the entries map, keyed by extension identifier. This constructor
 * then walks those entries once to sort the identifier strings into critical and non-critical
 * sets, and to note whether any critical extension has an unknown identifier. Each query method
 * looks up one extension, decodes its value only when asked, and returns null or -1 if the
 * extension is missing.
 */
package com.rsa.cryptoj.keys;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CertExtensionInfo extends ExtensionMap {
   static final int BIT_4 = 4;
   static final int BIT_16 = 16;
   static final int BIT_8 = 8;
   static final int BIT_32 = 32;
   /**
    * Dotted identifier strings are filled only in the constructor, and the getters return new
    * HashSet copies, so callers cannot change these sets.
    */
   private final Set criticalOids = new HashSet();
   private final Set nonCriticalOids = new HashSet();
   /**
    * Set to true when at least one critical extension reports an unknown identifier; it stays
    * false otherwise.
    */
   private boolean criticalFlag;

   public CertExtensionInfo(Asn1Value extensions, int flags) {
      super(extensions, flags);

      // Runs after the superclass has filled entries, so when two extensions share an identifier,
      // only the one stored last is seen here.
      for (ObjectIdentifier2 oid : (Set<ObjectIdentifier2>)this.entries.keySet()) {
         CertExtension extension = (CertExtension)this.entries.get(oid);
         if (extension.isCritical()) {
            this.criticalOids.add(extension.getExtensionId().toString());
            if (extension.getExtensionId().isUnknown()) {
               this.criticalFlag = true;
            }
         } else {
            this.nonCriticalOids.add(extension.getExtensionId().toString());
         }
      }
   }

   /**
    * Decodes the extension value as a sequence of general names and turns each name into a
    * two-element list of type then value. Pairs are kept in a set, so identical pairs collapse
    * into one. Returns null when the extension is missing.
    */
   private Collection collectPairs(ObjectIdentifier2 oid) {
      CertExtension extension = (CertExtension)this.entries.get(oid);
      if (extension == null) {
         return null;
      } else {
         Asn1Value names = extension.parseValue();
         HashSet pairs = new HashSet();
         int count = names.size();

         for(int i = 0; i < count; ++i) {
            GeneralName2 name = new GeneralName2(names.elementAt(i));
            Integer type = name.getType();
            ArrayList pair = new ArrayList();
            pair.add(type);
            pair.add(name.getValue());
            pairs.add(pair);
         }

         return Collections.unmodifiableCollection(pairs);
      }
   }

   public boolean isCriticalFlag() {
      return this.criticalFlag;
   }

   public byte[] getExtensionValue(String name) {
      CertExtension extension = this.getEntry(NameTypeRegistry.findByName(this.flags, name));
      return extension == null ? null : extension.getValueBytes();
   }

   public Set getCriticalOids() {
      return new HashSet(this.criticalOids);
   }

   public Set getNonCriticalOids() {
      return new HashSet(this.nonCriticalOids);
   }

   /**
    * Returns -1 when basic constraints are missing or cA is missing or false. If cA is true with
    * pathLenConstraint 2 it returns 2, and if cA is true with no pathLenConstraint it returns
    * Integer.MAX_VALUE.
    */
   public int getPathLenConstraint() {
      CertExtension extension = (CertExtension)this.entries.get(ObjectIdentifier.BASIC_CONSTRAINTS);
      if (extension == null) {
         return -1;
      } else {
         Asn1Value constraints = extension.parseValue();
         BooleanValue isCa = (BooleanValue)constraints.withName("cA");
         if (isCa == null) {
            return -1;
         } else if (isCa.getBoolean()) {
            Asn1Integer pathLength = (Asn1Integer)constraints.withName("pathLenConstraint");
            return pathLength == null ? Integer.MAX_VALUE : pathLength.intValue();
         } else {
            return -1;
         }
      }
   }

   /**
    * Each decoded element is cast to an identifier and added as its string, in encoding order. A
    * missing extension gives null, not an empty list.
    */
   public List getExtendedKeyUsages() {
      CertExtension extension = (CertExtension)this.entries.get(ObjectIdentifier.EXTENDED_KEY_USAGE);
      if (extension == null) {
         return null;
      } else {
         ArrayList usages = new ArrayList();
         Asn1Value values = extension.parseValue();

         for(int i = 0; i < values.size(); ++i) {
            ObjectIdentifier2 usage = (ObjectIdentifier2)values.elementAt(i);
            usages.add(usage.toString());
         }

         return usages;
      }
   }

   /**
    * Returns one boolean per bit of the decoded key usage bit string, or null when the extension
    * is missing.
    */
   public boolean[] getKeyUsage() {
      CertExtension extension = (CertExtension)this.entries.get(ObjectIdentifier.KEY_USAGE);
      if (extension == null) {
         return null;
      } else {
         Asn1BitString bits = (Asn1BitString)extension.parseValue();
         return bits.toBooleanArray();
      }
   }

   public Collection getPermittedSubtrees() {
      return this.collectPairs(ObjectIdentifier.ISSUER_ALT_NAME);
   }

   public Collection getExcludedSubtrees() {
      return this.collectPairs(ObjectIdentifier.SUBJECT_ALT_NAME);
   }
}
