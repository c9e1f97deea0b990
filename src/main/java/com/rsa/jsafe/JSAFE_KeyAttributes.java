/*
 * Holds a token flag bit set and a key-usage bit set (plus a start/end pair), and turns them into
 * lists of KeyTypeInfo entries, each an attribute id paired with a boolean. toAttributeList maps
 * one attribute set. mergeAttributeList ORs the bits of a private and a public set before mapping,
 * so a bit set on either side counts for the pair. Both return null when given no attributes at
 * all.
 */
package com.rsa.jsafe;

import com.rsa.cryptoj.keys.KeyTypeInfo;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class JSAFE_KeyAttributes {
  /**
   * Bits for tokenFlag; the list builders below test only TF_PRIVATE.
   */
  @Deprecated
  public static final int TF_RESIDE_ON_TOKEN = 1;
  @Deprecated
  public static final int TF_PRIVATE = 2;
  /**
   * Bits for keyUsage, distinct powers of two so several can be ORed into one value.
   */
  @Deprecated
  public static final int CF_DECIPHER_ONLY = 1;
  @Deprecated
  public static final int CF_ENCIPHER_ONLY = 2;
  @Deprecated
  public static final int CF_CRL_SIGN = 4;
  @Deprecated
  public static final int CF_KEY_CERT_SIGN = 8;
  @Deprecated
  public static final int CF_KEY_AGREEMENT = 16;
  @Deprecated
  public static final int CF_DATA_ENCIPHERMENT = 32;
  @Deprecated
  public static final int CF_KEY_ENCIPHERMENT = 64;
  @Deprecated
  public static final int CF_NON_REPUDIATION = 128;
  @Deprecated
  public static final int CF_DIGITAL_SIGNATURE = 256;
  @Deprecated
  public int tokenFlag;
  @Deprecated
  public int keyUsage;
  @Deprecated
  public long start;
  @Deprecated
  public long end;
  
  @Deprecated
  public JSAFE_KeyAttributes(int tokenFlag, int keyUsage, long start, long end)
  {
    this.tokenFlag = tokenFlag;
    this.keyUsage = keyUsage;
    this.start = start;
    this.end = end;
  }
  
  private int getKeyUsage()
  {
    return this.keyUsage;
  }
  
  /**
   * Returns a fresh list whose first entry is always attribute 354: false when TF_PRIVATE is set
   * and true otherwise. Attribute 262 follows only for CF_KEY_ENCIPHERMENT. Example: tokenFlag 2
   * and keyUsage 64 give [354 false, 262 true].
   */
  static List toAttributeList(JSAFE_KeyAttributes attr)
  {
    if (attr == null) {
      return null;
    }
    List attrList = new ArrayList();
    int tflag = attr.getTokenFlag();
    int flags = attr.getKeyUsage();
    if ((tflag & 0x2) == 2) {
      attrList.add(new KeyTypeInfo(354, false));
    } else {
      attrList.add(new KeyTypeInfo(354, true));
    }
    if ((flags & 0x40) == 64) {
      attrList.add(new KeyTypeInfo(262, true));
    }
    // The three branches are exclusive and checked in priority order. CF_DATA_ENCIPHERMENT sets
    // 260 and 261 true; else CF_ENCIPHER_ONLY gives 260 true and 261 false; else CF_DECIPHER_ONLY
    // gives the reverse. With none of these bits, neither attribute is added.
    if ((flags & 0x20) == 32)
    {
      attrList.add(new KeyTypeInfo(260, true));
      attrList.add(new KeyTypeInfo(261, true));
    }
    else if ((flags & 0x2) == 2)
    {
      attrList.add(new KeyTypeInfo(260, true));
      attrList.add(new KeyTypeInfo(261, false));
    }
    else if ((flags & 0x1) == 1)
    {
      attrList.add(new KeyTypeInfo(260, false));
      attrList.add(new KeyTypeInfo(261, true));
    }
    return attrList;
  }
  
  /**
   * Either argument may be null and then contributes zero bits. Attribute 354 is true only when
   * neither side has TF_PRIVATE. Unlike toAttributeList, any of the digital signature,
   * non-repudiation, cert-sign or CRL-sign bits on either side adds 266 and 267 as true.
   */
  static List mergeAttributeList(JSAFE_KeyAttributes privAttr, JSAFE_KeyAttributes pubAttr)
  {
    if ((privAttr == null) && (pubAttr == null)) {
      return null;
    }
    List attrList = new ArrayList();
    int tflag = 0;
    int flags = 0;
    if (privAttr != null)
    {
      tflag = privAttr.getTokenFlag();
      flags = privAttr.getKeyUsage();
    }
    int pTFlag = 0;
    int pFlags = 0;
    if (pubAttr != null)
    {
      pTFlag = pubAttr.getTokenFlag();
      pFlags = pubAttr.getKeyUsage();
    }
    if (((tflag & 0x2) != 2) && ((pTFlag & 0x2) != 2)) {
      attrList.add(new KeyTypeInfo(354, true));
    } else {
      attrList.add(new KeyTypeInfo(354, false));
    }
    if (((flags & 0x100) == 256) || ((pFlags & 0x100) == 256) || 
      ((flags & 0x80) == 128) || ((pFlags & 0x80) == 128) || 
      ((flags & 0x8) == 8) || ((pFlags & 0x8) == 8) || 
      ((flags & 0x4) == 4) || ((pFlags & 0x4) == 4))
    {
      attrList.add(new KeyTypeInfo(266, true));
      attrList.add(new KeyTypeInfo(267, true));
    }
    if (((flags & 0x40) == 64) || ((pFlags & 0x40) == 64)) {
      attrList.add(new KeyTypeInfo(262, true));
    }
    // Same priority order as toAttributeList, but a bit on either side picks the branch. For
    // example, private CF_ENCIPHER_ONLY with public CF_DECIPHER_ONLY yields 260 true and 261
    // false.
    if (((flags & 0x20) == 32) || ((pFlags & 0x20) == 32))
    {
      attrList.add(new KeyTypeInfo(260, true));
      attrList.add(new KeyTypeInfo(261, true));
    }
    else if (((flags & 0x2) == 2) || ((pFlags & 0x2) == 2))
    {
      attrList.add(new KeyTypeInfo(260, true));
      attrList.add(new KeyTypeInfo(261, false));
    }
    else if (((flags & 0x1) == 1) || ((pFlags & 0x1) == 1))
    {
      attrList.add(new KeyTypeInfo(260, false));
      attrList.add(new KeyTypeInfo(261, true));
    }
    return attrList;
  }
  
  private int getTokenFlag()
  {
    return this.tokenFlag;
  }
}
