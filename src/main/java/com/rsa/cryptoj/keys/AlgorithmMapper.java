/*
 * Translates between algorithm names and ObjectIdentifier2 values using fixed lookup tables, and
 * turns encoded signature parameters into a signature algorithm name or a PSSParameterSpec. Each
 * table is built once by a private builder method called from the static initializer, so the
 * public lookups only read shared static maps. Name-to-OID lookups upper-case the caller's name
 * before searching, which is why every string key is stored in upper case. OID-to-name lookups
 * return the spelling stored in the table. signatureName also decodes ASN.1 parameters through
 * Asn1Util and AlgorithmIdentifier to refine or reject that name. A missing table entry yields
 * null.
 */
package com.rsa.cryptoj.keys;

import support.text.format.util.MessageUtils;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Has only static members; every table is filled by the static initializer when the class loads,
 * and no method writes to them after that.
 */
public final class AlgorithmMapper {
   /**
    * Maps upper-cased signature names and aliases to OIDs, despite the field name; read by
    * signatureOid.
    */
   private static final Map signatureNamesByName;
   /**
    * Each name-keyed table below holds upper-case keys and is read by the public lookup method of
    * the matching name.
    */
   private static final Map digestOids;
   private static final Map cipherOids;
   private static final Map keyOids;
   private static final Map keyAgreementOids;
   private static final Map macOids;
   private static final Map pbkdf2Oids;
   /**
    * Reverse table from OID to name. Several OIDs share one name, so it cannot be inverted to
    * recover a single OID.
    */
   private static final Map namesByOid;
   /**
    * Maps signature OIDs to the bare digest name they use; read by digestName.
    */
   private static final Map digestNamesByOid;
   /**
    * Keyed by name plus key length for the AES families and by name alone otherwise; read by
    * aesOid.
    */
   private static final Map aesKeySpecs;
   private static final Map ecdhOids;
   /**
    * Maps each key-agreement OID to the digest OID it uses; read by ecdhDigestOid.
    */
   private static final Map ecdhDigests;
   /**
    * Public but wrapped as unmodifiable, so callers can read extension names, but any put throws
    * UnsupportedOperationException.
    */
   public static final Map extensionNames;

   /**
    * Upper-cases before the lookup, so "sha-256", "SHA-256" and "oid.2.16.840.1.101.3.4.2.1" all
    * find SHA256. A null name throws NullPointerException from toUpperCase.
    */
   public static ObjectIdentifier2 digestOid(String name) {
      return (ObjectIdentifier2)digestOids.get(name.toUpperCase());
   }

   // AES names are looked up together with the key length, e.g. "AES/16"
   public static ObjectIdentifier2 aesOid(String name, int keyLength) {
      // The "AES" prefix test runs on the name before upper-casing. "AES" and "AES_PAD" therefore
      // get "/" plus the length appended, while "aes" is looked up as "AES" with no length and
      // finds nothing. Example: ("AES_PAD", 24) becomes "AES_PAD/24" and yields AES_PAD_24;
      // ("RC2", 128) ignores the length and looks up "RC2". Only lengths 16, 24 and 32 have
      // entries, so ("AES", 128) returns null.
      return (ObjectIdentifier2)(!name.startsWith("AES") ? aesKeySpecs.get(name.toUpperCase()) : aesKeySpecs.get(name.toUpperCase() + "/" + keyLength));
   }

   /**
    * Returns null for OIDs outside the digest-name table. This includes SHA224_WITH_DSA and
    * SHA256_WITH_DSA, which have no entry there.
    */
   public static String digestName(ObjectIdentifier2 oid) {
      return (String)digestNamesByOid.get(oid);
   }

   /**
    * Derives a signature algorithm name from an OID and its optional DER-encoded parameters.
    * Returns null when the parameters describe a combination this mapping does not accept.
    * Decoding failures are not caught here.
    */
   public static String signatureName(ObjectIdentifier2 oid, byte[] params) {
      if (oid.equals(ObjectIdentifier.RSASSA_PSS)) {
         // Absent parameters are treated as SHA-1 for both the hash and the mask, hence the fixed
         // name.
         if (params == null) {
            return "SHA1withRSAPSS";
         } else {
            Asn1Value pssParams = Asn1Util.decode("RSASSA-PSS-params", params, 0);
            Asn1Value hashAlgorithm = pssParams.withName("hashAlgorithm");
            // Both digests start as SHA1. An omitted hashAlgorithm or maskGenAlgorithm field then
            // falls back to the same value and still passes the match check below.
            String maskDigestName = "SHA1";
            String digestName = hashAlgorithm == null ? "SHA1" : (new AlgorithmIdentifier(hashAlgorithm)).getName();
            Asn1Value maskGenAlgorithm = pssParams.withName("maskGenAlgorithm");
            if (maskGenAlgorithm != null) {
               AlgorithmIdentifier maskGen = new AlgorithmIdentifier(maskGenAlgorithm);
               // Only MGF1 is understood; any other mask generation function makes the whole
               // result null.
               if (!maskGen.getOid().equals(ObjectIdentifier.MGF1)) {
                  return null;
               }

               // The MGF1 parameters are themselves an AlgorithmIdentifier naming the mask digest,
               // so they are decoded a second time as that type.
               Asn1Value maskDigest = Asn1Util.decode("AlgorithmIdentifier", maskGen.getParameters(), 0);
               if (maskDigest == null) {
                  return null;
               }

               maskDigestName = (new AlgorithmIdentifier(maskDigest)).getName();
            }

            // the mask generation digest has to match the message digest
            if (!maskDigestName.equalsIgnoreCase(digestName)) {
               // Example: hashAlgorithm SHA256 with no maskGenAlgorithm leaves the mask digest at
               // SHA1, so the names differ and null is returned. SHA256 with MGF1 over SHA256
               // passes.
               return null;
            } else {
               // The trailer field may be absent or equal to 1; any other value rejects the
               // parameters.
               Asn1Integer trailerField = (Asn1Integer)pssParams.withName("trailerField");
               if (trailerField != null && trailerField.intValue() != 1) {
                  return null;
               } else {
                  // The digest name, such as "SHA256", is joined with "withRSAPSS" by
                  // MessageUtils.concat, matching the form the alias table lists for PSS.
                  return MessageUtils.concat(digestName, "withRSAPSS");
               }
            }
         }
      } else {
         // For non-PSS OIDs the base name comes from the reverse table and is null for an unknown
         // OID. Parameters refine it only in the two cases below.
         String name = (String)namesByOid.get(oid);
         if (params == null) {
            return name;
         } else if (oid.equals(ObjectIdentifier.ECDSA_WITH_SPECIFIED_DIGEST)) {
            // ECDSA_WITH_SPECIFIED_DIGEST is stored under the bare name "ECDSA". The digest
            // carried in the parameters is combined with "with" and that name, for instance SHA384
            // with "with" and "ECDSA". If the digest has no name, the bare "ECDSA" is returned.
            Asn1Value digestAlgorithm = Asn1Util.decode("AlgorithmIdentifier", params, 0);
            String digestName = (new AlgorithmIdentifier(digestAlgorithm)).getName();
            return digestName != null ? MessageUtils.concat(digestName, "with", name) : name;
         } else if (oid.equals(ObjectIdentifier.PBM)) {
            // only SHA-1 with HMAC-SHA1 is accepted for password-based MAC
            Asn1Value pbmParams = Asn1Util.decode("PBMParameter", params, 0);
            // PBMParameter is a sequence of salt, owf, iterationCount and mac. Element 1 is
            // therefore the one-way digest and element 3 the MAC algorithm.
            AlgorithmIdentifier algorithm = new AlgorithmIdentifier(pbmParams.elementAt(1));
            if (!algorithm.getOid().equals(ObjectIdentifier.SHA1)) {
               return null;
            } else {
               algorithm = new AlgorithmIdentifier(pbmParams.elementAt(3));
               // On success the stored name "PBM" is joined with "HmacSHA1".
               return !algorithm.getOid().equals(ObjectIdentifier.HMAC_SHA1) ? null : MessageUtils.concat(name, "HmacSHA1");
            }
         } else {
            // Parameters of every other OID are ignored and the table name is returned unchanged.
            return name;
         }
      }
   }

   /**
    * Reads only the salt length from RSASSA-PSS parameters; hash and mask settings in the encoding
    * are not read. The single-int PSSParameterSpec constructor supplies its own values for those.
    * Returns null when params is null or the saltLength field is absent, so callers get null, not
    * a default spec.
    */
   public static AlgorithmParameterSpec pssParameterSpec(byte[] params) {
      if (params != null) {
         Asn1Integer saltLength = (Asn1Integer)Asn1Util.decode("RSASSA-PSS-params", params, 0).withName("saltLength");
         if (saltLength != null) {
            // The ASN.1 integer is narrowed to an int. PSSParameterSpec throws
            // IllegalArgumentException if the length is negative.
            int length = saltLength.intValue();
            return new PSSParameterSpec(length);
         }
      }

      return null;
   }

   /**
    * Only signature OIDs appear here, each mapped to the digest part of its name. Of the DSA
    * variants only SHA1_WITH_DSA is listed.
    */
   private static Map buildDigestNames() {
      Map map = new HashMap();
      map.put(ObjectIdentifier.MD5_WITH_RSA, "MD5");
      map.put(ObjectIdentifier.SHA1_WITH_RSA, "SHA1");
      map.put(ObjectIdentifier.SHA1_WITH_RSA_ALT, "SHA1");
      map.put(ObjectIdentifier.SHA224_WITH_RSA, "SHA224");
      map.put(ObjectIdentifier.SHA256_WITH_RSA, "SHA256");
      map.put(ObjectIdentifier.SHA384_WITH_RSA, "SHA384");
      map.put(ObjectIdentifier.SHA512_WITH_RSA, "SHA512");
      map.put(ObjectIdentifier.SHA512_224_WITH_RSA, "SHA512-224");
      map.put(ObjectIdentifier.SHA512_256_WITH_RSA, "SHA512-256");
      map.put(ObjectIdentifier.SHA1_WITH_ECDSA, "SHA1");
      map.put(ObjectIdentifier.SHA224_WITH_ECDSA, "SHA224");
      map.put(ObjectIdentifier.SHA256_WITH_ECDSA, "SHA256");
      map.put(ObjectIdentifier.SHA384_WITH_ECDSA, "SHA384");
      map.put(ObjectIdentifier.SHA512_WITH_ECDSA, "SHA512");
      map.put(ObjectIdentifier.SHA1_WITH_DSA, "SHA1");
      return map;
   }

   /**
    * Returns the digest OID for an ECDH, ECDHC or DH key-agreement OID, or null for anything else,
    * such as a plain digest OID.
    */
   public static ObjectIdentifier2 ecdhDigestOid(ObjectIdentifier2 oid) {
      return (ObjectIdentifier2)ecdhDigests.get(oid);
   }

   /**
    * Every RSAPSS alias yields the single RSASSA_PSS OID. The chosen digest is lost here and has
    * to travel separately in the PSS parameters.
    */
   public static ObjectIdentifier2 signatureOid(String name) {
      return (ObjectIdentifier2)signatureNamesByName.get(name.toUpperCase());
   }

   /**
    * Every key is upper case because signatureOid upper-cases its input before the lookup; a
    * mixed-case key added here would never match.
    */
   private static Map buildSignatureOids() {
      Map map = new HashMap();
      map.put("MD5WITHRSA", ObjectIdentifier.MD5_WITH_RSA);
      map.put("MD5/RSA", ObjectIdentifier.MD5_WITH_RSA);
      map.put("SHA1/RSA", ObjectIdentifier.SHA1_WITH_RSA);
      map.put("SHA1WITHRSA", ObjectIdentifier.SHA1_WITH_RSA);
      map.put("SHA/RSA", ObjectIdentifier.SHA1_WITH_RSA);
      map.put("SHA-1/RSA", ObjectIdentifier.SHA1_WITH_RSA);
      map.put("SHA224WITHRSA", ObjectIdentifier.SHA224_WITH_RSA);
      map.put("SHA224/RSA", ObjectIdentifier.SHA224_WITH_RSA);
      map.put("SHA-224/RSA", ObjectIdentifier.SHA224_WITH_RSA);
      map.put("SHA256WITHRSA", ObjectIdentifier.SHA256_WITH_RSA);
      map.put("SHA256/RSA", ObjectIdentifier.SHA256_WITH_RSA);
      map.put("SHA-256/RSA", ObjectIdentifier.SHA256_WITH_RSA);
      map.put("SHA384WITHRSA", ObjectIdentifier.SHA384_WITH_RSA);
      map.put("SHA384/RSA", ObjectIdentifier.SHA384_WITH_RSA);
      map.put("SHA-384/RSA", ObjectIdentifier.SHA384_WITH_RSA);
      map.put("SHA512WITHRSA", ObjectIdentifier.SHA512_WITH_RSA);
      map.put("SHA512/RSA", ObjectIdentifier.SHA512_WITH_RSA);
      map.put("SHA-512/RSA", ObjectIdentifier.SHA512_WITH_RSA);
      map.put("SHA512-224WITHRSA", ObjectIdentifier.SHA512_224_WITH_RSA);
      map.put("SHA512-224/RSA", ObjectIdentifier.SHA512_224_WITH_RSA);
      map.put("SHA-512-224/RSA", ObjectIdentifier.SHA512_224_WITH_RSA);
      map.put("SHA512-256WITHRSA", ObjectIdentifier.SHA512_256_WITH_RSA);
      map.put("SHA512-256/RSA", ObjectIdentifier.SHA512_256_WITH_RSA);
      map.put("SHA-512-256/RSA", ObjectIdentifier.SHA512_256_WITH_RSA);
      map.put("SHA1/RSAPSS", ObjectIdentifier.RSASSA_PSS);
      map.put("SHA1WITHRSAPSS", ObjectIdentifier.RSASSA_PSS);
      map.put("SHA/RSAPSS", ObjectIdentifier.RSASSA_PSS);
      map.put("SHA-1/RSAPSS", ObjectIdentifier.RSASSA_PSS);
      map.put("SHA224WITHRSAPSS", ObjectIdentifier.RSASSA_PSS);
      map.put("SHA224/RSAPSS", ObjectIdentifier.RSASSA_PSS);
      map.put("SHA-224/RSAPSS", ObjectIdentifier.RSASSA_PSS);
      map.put("SHA256WITHRSAPSS", ObjectIdentifier.RSASSA_PSS);
      map.put("SHA256/RSAPSS", ObjectIdentifier.RSASSA_PSS);
      map.put("SHA-256/RSAPSS", ObjectIdentifier.RSASSA_PSS);
      map.put("SHA384WITHRSAPSS", ObjectIdentifier.RSASSA_PSS);
      map.put("SHA384/RSAPSS", ObjectIdentifier.RSASSA_PSS);
      map.put("SHA-384/RSAPSS", ObjectIdentifier.RSASSA_PSS);
      map.put("SHA512WITHRSAPSS", ObjectIdentifier.RSASSA_PSS);
      map.put("SHA512/RSAPSS", ObjectIdentifier.RSASSA_PSS);
      map.put("SHA-512/RSAPSS", ObjectIdentifier.RSASSA_PSS);
      map.put("SHA/DSA", ObjectIdentifier.SHA1_WITH_DSA);
      map.put("SHA1/DSA", ObjectIdentifier.SHA1_WITH_DSA);
      map.put("SHA1WITHDSA", ObjectIdentifier.SHA1_WITH_DSA);
      // A bare "DSA" resolves to the SHA-1 variant, and "ECDSA" below does the same.
      map.put("DSA", ObjectIdentifier.SHA1_WITH_DSA);
      map.put("SHA224/DSA", ObjectIdentifier.SHA224_WITH_DSA);
      map.put("SHA-224/DSA", ObjectIdentifier.SHA224_WITH_DSA);
      map.put("SHA224WITHDSA", ObjectIdentifier.SHA224_WITH_DSA);
      map.put("SHA256/DSA", ObjectIdentifier.SHA256_WITH_DSA);
      map.put("SHA-256/DSA", ObjectIdentifier.SHA256_WITH_DSA);
      map.put("SHA256WITHDSA", ObjectIdentifier.SHA256_WITH_DSA);
      map.put("SHA1/ECDSA", ObjectIdentifier.SHA1_WITH_ECDSA);
      map.put("SHA1WITHECDSA", ObjectIdentifier.SHA1_WITH_ECDSA);
      map.put("ECDSA", ObjectIdentifier.SHA1_WITH_ECDSA);
      map.put("SHA-1/ECDSA", ObjectIdentifier.SHA1_WITH_ECDSA);
      map.put("SHA/ECDSA", ObjectIdentifier.SHA1_WITH_ECDSA);
      map.put("ECDSA-WITH-SHA1", ObjectIdentifier.SHA1_WITH_ECDSA);
      // Among signature names, only SHA-1 with ECDSA accepts the dotted and "OID."-prefixed forms.
      map.put("1.2.840.10045.4.1", ObjectIdentifier.SHA1_WITH_ECDSA);
      map.put("OID.1.2.840.10045.4.1", ObjectIdentifier.SHA1_WITH_ECDSA);
      map.put("SHA224WITHECDSA", ObjectIdentifier.SHA224_WITH_ECDSA);
      map.put("SHA224/ECDSA", ObjectIdentifier.SHA224_WITH_ECDSA);
      map.put("SHA-224/ECDSA", ObjectIdentifier.SHA224_WITH_ECDSA);
      map.put("SHA256WITHECDSA", ObjectIdentifier.SHA256_WITH_ECDSA);
      map.put("SHA256/ECDSA", ObjectIdentifier.SHA256_WITH_ECDSA);
      map.put("SHA-256/ECDSA", ObjectIdentifier.SHA256_WITH_ECDSA);
      map.put("SHA384WITHECDSA", ObjectIdentifier.SHA384_WITH_ECDSA);
      map.put("SHA384/ECDSA", ObjectIdentifier.SHA384_WITH_ECDSA);
      map.put("SHA-384/ECDSA", ObjectIdentifier.SHA384_WITH_ECDSA);
      map.put("SHA512WITHECDSA", ObjectIdentifier.SHA512_WITH_ECDSA);
      map.put("SHA512/ECDSA", ObjectIdentifier.SHA512_WITH_ECDSA);
      map.put("SHA-512/ECDSA", ObjectIdentifier.SHA512_WITH_ECDSA);
      return Collections.unmodifiableMap(map);
   }

   /**
    * "RSA" resolves to RSA_CIPHER, not RSA_KEY, even though the reverse table names both "RSA".
    */
   public static ObjectIdentifier2 keyOid(String name) {
      return (ObjectIdentifier2)keyOids.get(name.toUpperCase());
   }

   /**
    * Each digest can be found by its plain name, by a hyphenated name where one exists, by its
    * dotted OID string and by that string prefixed with "OID.". MD5, MD2 and RIPEMD160 have no
    * hyphenated form.
    */
   private static Map buildDigestOids() {
      Map map = new HashMap();
      map.put("SHA1", ObjectIdentifier.SHA1);
      map.put("SHA-1", ObjectIdentifier.SHA1);
      map.put("1.3.14.3.2.26", ObjectIdentifier.SHA1);
      map.put("OID.1.3.14.3.2.26", ObjectIdentifier.SHA1);
      map.put("SHA224", ObjectIdentifier.SHA224);
      map.put("SHA-224", ObjectIdentifier.SHA224);
      map.put("2.16.840.1.101.3.4.2.4", ObjectIdentifier.SHA224);
      map.put("OID.2.16.840.1.101.3.4.2.4", ObjectIdentifier.SHA224);
      map.put("SHA256", ObjectIdentifier.SHA256);
      map.put("SHA-256", ObjectIdentifier.SHA256);
      map.put("2.16.840.1.101.3.4.2.1", ObjectIdentifier.SHA256);
      map.put("OID.2.16.840.1.101.3.4.2.1", ObjectIdentifier.SHA256);
      map.put("SHA384", ObjectIdentifier.SHA384);
      map.put("SHA-384", ObjectIdentifier.SHA384);
      map.put("2.16.840.1.101.3.4.2.2", ObjectIdentifier.SHA384);
      map.put("OID.2.16.840.1.101.3.4.2.2", ObjectIdentifier.SHA384);
      map.put("SHA512", ObjectIdentifier.SHA512);
      map.put("SHA-512", ObjectIdentifier.SHA512);
      map.put("2.16.840.1.101.3.4.2.3", ObjectIdentifier.SHA512);
      map.put("OID.2.16.840.1.101.3.4.2.3", ObjectIdentifier.SHA512);
      map.put("SHA512-224", ObjectIdentifier.SHA512_224);
      map.put("SHA-512-224", ObjectIdentifier.SHA512_224);
      map.put("2.16.840.1.101.3.4.2.5", ObjectIdentifier.SHA512_224);
      map.put("OID.2.16.840.1.101.3.4.2.5", ObjectIdentifier.SHA512_224);
      map.put("SHA512-256", ObjectIdentifier.SHA512_256);
      map.put("SHA-512-256", ObjectIdentifier.SHA512_256);
      map.put("2.16.840.1.101.3.4.2.6", ObjectIdentifier.SHA512_256);
      map.put("OID.2.16.840.1.101.3.4.2.6", ObjectIdentifier.SHA512_256);
      map.put("MD5", ObjectIdentifier.MD5);
      map.put("1.2.840.113549.2.5", ObjectIdentifier.MD5);
      map.put("OID.1.2.840.113549.2.5", ObjectIdentifier.MD5);
      map.put("MD2", ObjectIdentifier.MD2);
      map.put("1.2.840.113549.2.2", ObjectIdentifier.MD2);
      map.put("OID.1.2.840.113549.2.2", ObjectIdentifier.MD2);
      map.put("RIPEMD160", ObjectIdentifier.RIPEMD160);
      map.put("1.3.36.3.2.1", ObjectIdentifier.RIPEMD160);
      map.put("OID.1.3.36.3.2.1", ObjectIdentifier.RIPEMD160);
      return Collections.unmodifiableMap(map);
   }

   /**
    * Accepts the same names as keyOid except the RSA ones, and returns the key OID for the
    * agreement's key type.
    */
   public static ObjectIdentifier2 keyAgreementOid(String name) {
      return (ObjectIdentifier2)keyAgreementOids.get(name.toUpperCase());
   }

   /**
    * "AES/128" is a short alias for the 128-bit ECB entry. GCM and CCM names appear only in the
    * reverse table, so this table has no entry for them.
    */
   private static Map buildCipherOids() {
      Map map = new HashMap();
      map.put("AES/128", ObjectIdentifier.AES128_ECB);
      map.put("AES/ECB/NOPAD/128", ObjectIdentifier.AES128_ECB);
      map.put("AES/ECB/NOPAD/192", ObjectIdentifier.AES192_ECB);
      map.put("AES/ECB/NOPAD/256", ObjectIdentifier.AES256_ECB);
      map.put("AES/CBC/PKCS5PADDING/128", ObjectIdentifier.AES128_CBC);
      map.put("AES/CBC/PKCS5PADDING/192", ObjectIdentifier.AES192_CBC);
      map.put("AES/CBC/PKCS5PADDING/256", ObjectIdentifier.AES256_CBC);
      map.put("AES/OFB/NOPAD/128", ObjectIdentifier.AES128_OFB);
      map.put("AES/OFB/NOPAD/192", ObjectIdentifier.AES192_OFB);
      map.put("AES/OFB/NOPAD/256", ObjectIdentifier.AES256_OFB);
      map.put("AES/CFB/NOPAD/128", ObjectIdentifier.AES128_CFB);
      map.put("AES/CFB/NOPAD/192", ObjectIdentifier.AES192_CFB);
      map.put("AES/CFB/NOPAD/256", ObjectIdentifier.AES256_CFB);
      map.put("DES_EDE/CBC/PKCS5PADDING", ObjectIdentifier.DES_EDE_CBC);
      map.put("DESX/CBC/PKCS5PADDING", ObjectIdentifier.DESX_CBC);
      map.put("DES/CFB/NOPAD", ObjectIdentifier.DES_CFB);
      map.put("DES/ECB/NOPAD", ObjectIdentifier.DES_ECB);
      map.put("DES/CBC/PKCS5PADDING", ObjectIdentifier.DES_CBC);
      map.put("RC5/CBC/PKCS5PADDING", ObjectIdentifier.RC5_CBC);
      map.put("RC2/CBC/PKCS5PADDING", ObjectIdentifier.RC2_CBC);
      map.put("RC4", ObjectIdentifier.RC4);
      return Collections.unmodifiableMap(map);
   }

   /**
    * A name such as "HmacSHA256" matches after upper-casing. The keys equal the strings the
    * reverse table stores for the same OIDs.
    */
   public static ObjectIdentifier2 macOid(String name) {
      return (ObjectIdentifier2)macOids.get(name.toUpperCase());
   }

   /**
    * The OAEP name is stored upper case here but in mixed case in the reverse table. The round
    * trip still works because keyOid upper-cases its argument.
    */
   private static Map buildKeyOids() {
      Map map = new HashMap();
      map.put("RSA", ObjectIdentifier.RSA_CIPHER);
      map.put("RSA/ECB/OAEPWITHSHA1ANDMGF1PADDING", ObjectIdentifier.RSA_OAEP);
      map.put("EC", ObjectIdentifier.EC_KEY);
      map.put("DSA", ObjectIdentifier.DSA_KEY);
      map.put("DH", ObjectIdentifier.DH_KEY);
      map.put("DIFFIEHELLMAN", ObjectIdentifier.DH_KEY);
      return Collections.unmodifiableMap(map);
   }

   /**
    * Only "PBKDF2", in any letter case, has an entry.
    */
   public static ObjectIdentifier2 pbkdf2Oid(String name) {
      return (ObjectIdentifier2)pbkdf2Oids.get(name.toUpperCase());
   }

   private static Map buildKeyAgreementOids() {
      Map map = new HashMap();
      map.put("EC", ObjectIdentifier.EC_KEY);
      map.put("DSA", ObjectIdentifier.DSA_KEY);
      map.put("DH", ObjectIdentifier.DH_KEY);
      map.put("DIFFIEHELLMAN", ObjectIdentifier.DH_KEY);
      return Collections.unmodifiableMap(map);
   }

   /**
    * Only "ECDH/SHA512" has an entry, so every other name returns null, including the other ECDH
    * digests.
    */
   public static ObjectIdentifier2 ecdhOid(String name) {
      return (ObjectIdentifier2)ecdhOids.get(name.toUpperCase());
   }

   private static Map buildMacOids() {
      Map map = new HashMap();
      map.put("HMACSHA1", ObjectIdentifier.HMAC_SHA1);
      map.put("HMACSHA1A", ObjectIdentifier.HMAC_SHA1A);
      map.put("HMACSHA224", ObjectIdentifier.HMAC_SHA224);
      map.put("HMACSHA256", ObjectIdentifier.HMAC_SHA256);
      map.put("HMACSHA384", ObjectIdentifier.HMAC_SHA384);
      map.put("HMACSHA512", ObjectIdentifier.HMAC_SHA512);
      map.put("HMACSHA512-224", ObjectIdentifier.HMAC_SHA512_224);
      map.put("HMACSHA512-256", ObjectIdentifier.HMAC_SHA512_256);
      return Collections.unmodifiableMap(map);
   }

   /**
    * Used by signatureName for every non-PSS OID. Digest and signature names are in mixed case,
    * while cipher names are upper-case transformation strings, with a key-length suffix for AES.
    * Several OIDs collapse to one name: the ALT variants, the six AES_ entries under "AES" and the
    * ECDH variants. The name alone therefore cannot identify the OID.
    */
   private static Map buildNamesByOid() {
      Map map = new HashMap();
      map.put(ObjectIdentifier.EC_KEY, "EC");
      map.put(ObjectIdentifier.RSA_KEY, "RSA");
      map.put(ObjectIdentifier.DSA_KEY, "DSA");
      map.put(ObjectIdentifier.DSA_KEY_ALT, "DSA");
      map.put(ObjectIdentifier.DH_KEY, "DH");
      map.put(ObjectIdentifier.DH_KEY_ALT, "DH");
      map.put(ObjectIdentifier.MD5_WITH_RSA, "MD5withRSA");
      map.put(ObjectIdentifier.SHA1_WITH_RSA, "SHA1withRSA");
      map.put(ObjectIdentifier.SHA1_WITH_RSA_ALT, "SHA1withRSA");
      map.put(ObjectIdentifier.SHA224_WITH_RSA, "SHA224withRSA");
      map.put(ObjectIdentifier.SHA256_WITH_RSA, "SHA256withRSA");
      map.put(ObjectIdentifier.SHA384_WITH_RSA, "SHA384withRSA");
      map.put(ObjectIdentifier.SHA512_WITH_RSA, "SHA512withRSA");
      map.put(ObjectIdentifier.SHA512_224_WITH_RSA, "SHA512-224withRSA");
      map.put(ObjectIdentifier.SHA512_256_WITH_RSA, "SHA512-256withRSA");
      map.put(ObjectIdentifier.SHA1_WITH_DSA, "SHA1withDSA");
      map.put(ObjectIdentifier.SHA1_WITH_DSA_ALT, "SHA1withDSA");
      map.put(ObjectIdentifier.SHA224_WITH_DSA, "SHA224withDSA");
      map.put(ObjectIdentifier.SHA256_WITH_DSA, "SHA256withDSA");
      map.put(ObjectIdentifier.SHA1_WITH_ECDSA, "SHA1withECDSA");
      map.put(ObjectIdentifier.ECDSA_WITH_SPECIFIED_DIGEST, "ECDSA");
      map.put(ObjectIdentifier.SHA224_WITH_ECDSA, "SHA224withECDSA");
      map.put(ObjectIdentifier.SHA256_WITH_ECDSA, "SHA256withECDSA");
      map.put(ObjectIdentifier.SHA384_WITH_ECDSA, "SHA384withECDSA");
      map.put(ObjectIdentifier.SHA512_WITH_ECDSA, "SHA512withECDSA");
      map.put(ObjectIdentifier.PBE_SHA1_2KEY_DESEDE, "PKCS12PBEWithSHA1And2keyDESede");
      map.put(ObjectIdentifier.PBE_SHA1_3KEY_DESEDE, "PKCS12PBEWithSHA1And3keyDESede");
      map.put(ObjectIdentifier.PBE_SHA1_RC2_128, "PKCS12PBEWithSHA1AndRC2_128");
      map.put(ObjectIdentifier.PBE_SHA1_RC2_40, "PKCS12PBEWithSHA1AndRC2_40");
      map.put(ObjectIdentifier.PBE_SHA1_RC4, "PKCS12PBEWithSHA1AndRC4_128");
      map.put(ObjectIdentifier.PBE_SHA1_RC4_40, "PKCS12PBEWithSHA1AndRC4_40");
      map.put(ObjectIdentifier.PBM, "PBM");
      map.put(ObjectIdentifier.SHA1, "SHA1");
      map.put(ObjectIdentifier.SHA224, "SHA224");
      map.put(ObjectIdentifier.SHA256, "SHA256");
      map.put(ObjectIdentifier.SHA384, "SHA384");
      map.put(ObjectIdentifier.SHA512, "SHA512");
      map.put(ObjectIdentifier.SHA512_224, "SHA512-224");
      map.put(ObjectIdentifier.SHA512_256, "SHA512-256");
      map.put(ObjectIdentifier.MD5, "MD5");
      map.put(ObjectIdentifier.MD2, "MD2");
      map.put(ObjectIdentifier.RIPEMD160, "RIPEMD160");
      map.put(ObjectIdentifier.AES128_ECB, "AES/ECB/NOPAD/128");
      map.put(ObjectIdentifier.AES192_ECB, "AES/ECB/NOPAD/192");
      map.put(ObjectIdentifier.AES256_ECB, "AES/ECB/NOPAD/256");
      map.put(ObjectIdentifier.AES128_CBC, "AES/CBC/PKCS5PADDING/128");
      map.put(ObjectIdentifier.AES192_CBC, "AES/CBC/PKCS5PADDING/192");
      map.put(ObjectIdentifier.AES256_CBC, "AES/CBC/PKCS5PADDING/256");
      map.put(ObjectIdentifier.AES128_OFB, "AES/OFB/NOPAD/128");
      map.put(ObjectIdentifier.AES192_OFB, "AES/OFB/NOPAD/192");
      map.put(ObjectIdentifier.AES256_OFB, "AES/OFB/NOPAD/256");
      map.put(ObjectIdentifier.AES128_CFB, "AES/CFB/NOPAD/128");
      map.put(ObjectIdentifier.AES192_CFB, "AES/CFB/NOPAD/192");
      map.put(ObjectIdentifier.AES256_CFB, "AES/CFB/NOPAD/256");
      map.put(ObjectIdentifier.DES_EDE_CBC, "DES_EDE/CBC/PKCS5PADDING");
      map.put(ObjectIdentifier.DESX_CBC, "DESX/CBC/PKCS5PADDING");
      map.put(ObjectIdentifier.DES_CFB, "DES/CFB/NOPAD");
      map.put(ObjectIdentifier.DES_ECB, "DES/ECB/NOPAD");
      map.put(ObjectIdentifier.DES_CBC, "DES/CBC/PKCS5PADDING");
      map.put(ObjectIdentifier.RC5_CBC, "RC5/CBC/PKCS5PADDING");
      map.put(ObjectIdentifier.RC2_CBC, "RC2/CBC/PKCS5PADDING");
      map.put(ObjectIdentifier.RC4, "RC4");
      map.put(ObjectIdentifier.AES128_GCM, "AES/GCM/NOPAD/128");
      map.put(ObjectIdentifier.AES192_GCM, "AES/GCM/NOPAD/192");
      map.put(ObjectIdentifier.AES256_GCM, "AES/GCM/NOPAD/256");
      map.put(ObjectIdentifier.AES128_CCM, "AES/CCM/NOPAD/128");
      map.put(ObjectIdentifier.AES192_CCM, "AES/CCM/NOPAD/192");
      map.put(ObjectIdentifier.AES256_CCM, "AES/CCM/NOPAD/256");
      map.put(ObjectIdentifier.RSA_CIPHER, "RSA");
      map.put(ObjectIdentifier.RSA_OAEP, "RSA/ECB/OAEPWithSHA1AndMGF1Padding");
      map.put(ObjectIdentifier.HMAC_SHA1, "HMACSHA1");
      map.put(ObjectIdentifier.HMAC_SHA1A, "HMACSHA1A");
      map.put(ObjectIdentifier.HMAC_SHA224, "HMACSHA224");
      map.put(ObjectIdentifier.HMAC_SHA256, "HMACSHA256");
      map.put(ObjectIdentifier.HMAC_SHA384, "HMACSHA384");
      map.put(ObjectIdentifier.HMAC_SHA512, "HMACSHA512");
      map.put(ObjectIdentifier.HMAC_SHA512_224, "HMACSHA512-224");
      map.put(ObjectIdentifier.HMAC_SHA512_256, "HMACSHA512-256");
      map.put(ObjectIdentifier.PBKDF2, "PBKDF2");
      map.put(ObjectIdentifier.AES_16, "AES");
      map.put(ObjectIdentifier.AES_24, "AES");
      map.put(ObjectIdentifier.AES_32, "AES");
      map.put(ObjectIdentifier.AES_PAD_16, "AES");
      map.put(ObjectIdentifier.AES_PAD_24, "AES");
      map.put(ObjectIdentifier.AES_PAD_32, "AES");
      map.put(ObjectIdentifier.RC2, "RC2");
      map.put(ObjectIdentifier.DESEDE, "DESEDE");
      // The digest that tells these variants apart is recovered through ecdhDigestOid, not from
      // the name.
      map.put(ObjectIdentifier.ECDH_SHA1, "ECDH");
      map.put(ObjectIdentifier.ECDH_SHA224, "ECDH");
      map.put(ObjectIdentifier.ECDH_SHA256, "ECDH");
      map.put(ObjectIdentifier.ECDH_SHA384, "ECDH");
      map.put(ObjectIdentifier.ECDH_SHA512, "ECDH");
      map.put(ObjectIdentifier.ECDHC_SHA1, "ECDHC");
      map.put(ObjectIdentifier.ECDHC_SHA224, "ECDHC");
      map.put(ObjectIdentifier.ECDHC_SHA256, "ECDHC");
      map.put(ObjectIdentifier.ECDHC_SHA384, "ECDHC");
      map.put(ObjectIdentifier.ECDHC_SHA512, "ECDHC");
      map.put(ObjectIdentifier.DH_SHA1, "DH");
      map.put(ObjectIdentifier.DH_SHA1_ALT, "DH");
      return map;
   }

   /**
    * Covers certificate and CRL extension OIDs plus OCSP no-check, and is read through the public
    * extensionNames field.
    */
   private static Map buildExtensionNames() {
      Map map = new HashMap();
      map.put(ObjectIdentifier.AUTHORITY_KEY_IDENTIFIER, "AuthorityKeyIdentifier");
      map.put(ObjectIdentifier.SUBJECT_KEY_IDENTIFIER, "SubjectKeyIdentifier");
      map.put(ObjectIdentifier.KEY_USAGE, "KeyUsage");
      map.put(ObjectIdentifier.PRIVATE_KEY_USAGE_PERIOD, "PrivateKeyUsagePeriod");
      map.put(ObjectIdentifier.CERTIFICATE_POLICIES, "CertificatePolicies");
      map.put(ObjectIdentifier.POLICY_MAPPINGS, "PolicyMappings");
      map.put(ObjectIdentifier.SUBJECT_ALT_NAME, "SubjectAltName");
      map.put(ObjectIdentifier.ISSUER_ALT_NAME, "IssuerAltName");
      map.put(ObjectIdentifier.SUBJECT_DIRECTORY_ATTRIBUTES, "SubjectDirectoryAttributes");
      map.put(ObjectIdentifier.BASIC_CONSTRAINTS, "BasicConstraints");
      map.put(ObjectIdentifier.NAME_CONSTRAINTS, "NameConstraints");
      map.put(ObjectIdentifier.POLICY_CONSTRAINTS, "PolicyConstraints");
      map.put(ObjectIdentifier.EXT_KEY_USAGE, "ExtKeyUsageSyntax");
      map.put(ObjectIdentifier.CRL_DISTRIBUTION_POINTS, "CRLDistributionPoints");
      map.put(ObjectIdentifier.INHIBIT_ANY_POLICY, "InhibitAnyPolicy");
      map.put(ObjectIdentifier.FRESHEST_CRL, "FreshestCRL");
      map.put(ObjectIdentifier.AUTHORITY_INFO_ACCESS, "AuthorityInfoAccessSyntax");
      map.put(ObjectIdentifier.SUBJECT_INFO_ACCESS, "SubjectInfoAccessSyntax");
      map.put(ObjectIdentifier.NETSCAPE_CERT_TYPE, "NetscapeCertType");
      map.put(ObjectIdentifier.NETSCAPE_BASE_URL, "NetscapeBaseURL");
      map.put(ObjectIdentifier.NETSCAPE_REVOCATION_URL, "NetscapeRevocationURL");
      map.put(ObjectIdentifier.NETSCAPE_CA_REVOCATION_URL, "NetscapeCARevocationURL");
      map.put(ObjectIdentifier.NETSCAPE_CERT_RENEWAL_URL, "NetscapeCertRenewalURL");
      map.put(ObjectIdentifier.NETSCAPE_CA_POLICY_URL, "NetscapeCAPolicyURL");
      map.put(ObjectIdentifier.NETSCAPE_SSL_SERVER_NAME, "NetscapeSSLServerName");
      map.put(ObjectIdentifier.NETSCAPE_COMMENT, "NetscapeComment");
      map.put(ObjectIdentifier.CRL_NUMBER, "CRLNumber");
      map.put(ObjectIdentifier.ISSUING_DISTRIBUTION_POINT, "IssuingDistributionPoint");
      map.put(ObjectIdentifier.BASE_CRL_NUMBER, "BaseCRLNumber");
      map.put(ObjectIdentifier.CRL_REASON, "CRLReason");
      map.put(ObjectIdentifier.HOLD_INSTRUCTION_CODE, "HoldInstructionCode");
      map.put(ObjectIdentifier.INVALIDITY_DATE, "InvalidityDate");
      map.put(ObjectIdentifier.CERTIFICATE_ISSUER, "CertificateIssuer");
      map.put(ObjectIdentifier.OCSP_NOCHECK, "ocsp-nocheck");
      return Collections.unmodifiableMap(map);
   }

   private static Map buildPbkdf2Oids() {
      Map map = new HashMap();
      map.put("PBKDF2", ObjectIdentifier.PBKDF2);
      return Collections.unmodifiableMap(map);
   }

   /**
    * Keys for the AES families carry "/" and the length that aesOid appends. RC2 and DESEDE carry
    * none, because aesOid leaves names without the AES prefix as they are.
    */
   private static Map buildAesKeySpecs() {
      Map map = new HashMap();
      map.put("AES/16", ObjectIdentifier.AES_16);
      map.put("AES/24", ObjectIdentifier.AES_24);
      map.put("AES/32", ObjectIdentifier.AES_32);
      map.put("AES_PAD/16", ObjectIdentifier.AES_PAD_16);
      map.put("AES_PAD/24", ObjectIdentifier.AES_PAD_24);
      map.put("AES_PAD/32", ObjectIdentifier.AES_PAD_32);
      map.put("RC2", ObjectIdentifier.RC2);
      map.put("DESEDE", ObjectIdentifier.DESEDE);
      return Collections.unmodifiableMap(map);
   }

   private static Map buildEcdhOids() {
      Map map = new HashMap();
      map.put("ECDH/SHA512", ObjectIdentifier.ECDH_SHA512);
      return Collections.unmodifiableMap(map);
   }

   /**
    * Each ECDH, ECDHC and DH variant maps to the digest in its name; both DH entries map to SHA1.
    */
   private static Map buildEcdhDigests() {
      Map map = new HashMap();
      map.put(ObjectIdentifier.ECDH_SHA1, ObjectIdentifier.SHA1);
      map.put(ObjectIdentifier.ECDH_SHA224, ObjectIdentifier.SHA224);
      map.put(ObjectIdentifier.ECDH_SHA256, ObjectIdentifier.SHA256);
      map.put(ObjectIdentifier.ECDH_SHA384, ObjectIdentifier.SHA384);
      map.put(ObjectIdentifier.ECDH_SHA512, ObjectIdentifier.SHA512);
      map.put(ObjectIdentifier.ECDHC_SHA1, ObjectIdentifier.SHA1);
      map.put(ObjectIdentifier.ECDHC_SHA224, ObjectIdentifier.SHA224);
      map.put(ObjectIdentifier.ECDHC_SHA256, ObjectIdentifier.SHA256);
      map.put(ObjectIdentifier.ECDHC_SHA384, ObjectIdentifier.SHA384);
      map.put(ObjectIdentifier.ECDHC_SHA512, ObjectIdentifier.SHA512);
      map.put(ObjectIdentifier.DH_SHA1, ObjectIdentifier.SHA1);
      map.put(ObjectIdentifier.DH_SHA1_ALT, ObjectIdentifier.SHA1);
      return Collections.unmodifiableMap(map);
   }

   static {
      // No builder reads another table, so the order of these assignments does not matter. Class
      // initialization completes before any static lookup runs, so every map is filled by then.
      signatureNamesByName = buildSignatureOids();
      digestOids = buildDigestOids();
      cipherOids = buildCipherOids();
      keyOids = buildKeyOids();
      keyAgreementOids = buildKeyAgreementOids();
      macOids = buildMacOids();
      pbkdf2Oids = buildPbkdf2Oids();
      namesByOid = buildNamesByOid();
      digestNamesByOid = buildDigestNames();
      aesKeySpecs = buildAesKeySpecs();
      ecdhOids = buildEcdhOids();
      ecdhDigests = buildEcdhDigests();
      extensionNames = buildExtensionNames();
   }
}
