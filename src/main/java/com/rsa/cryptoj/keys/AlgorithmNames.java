/*
 * Turns arrays of algorithm-name parts into slash-joined transformation names, renaming cipher,
 * padding, mode, digest and PRNG names along the way. The public builders check part counts
 * through AlgorithmStrings, map each part with the private helpers and join the result with "/".
 * Several builders also split a part on "-" into numeric options and store them in the caller's
 * AlgInputParams (iterCount, keyBits, keyBitsSpecified, tfOption, sharedData1, sharedData2). That
 * means the params object is changed as a side effect, sometimes before a later check throws. An
 * unknown name or part count raises JSAFE_UnimplementedException, and a bad number raises
 * JSAFE_InvalidParameterException.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_UnimplementedException;
import lombok.SneakyThrows;

public class AlgorithmNames
{
   private static final String BITS_64 = "64";
   private static final String BITS_128 = "128";
   private static final String BITS_192 = "192";
   private static final String BITS_256 = "256";
   /**
    * Spellings returned by findSupportedName. Matching ignores case, so callers get back the
    * casing used here, for example "sha256" becomes "SHA256".
    */
   private static final String[] DIGEST_NAMES = new String[] {
      "SHA1",
      "SHA224",
      "SHA256",
      "SHA384",
      "SHA512",
      "SHA512-224",
      "SHA512-256"
   };
   /**
    * Same digests plus "NoDigest". buildSignatureName uses it for the DSA and ECDSA forms and for
    * the digest named in the four-part X931RSA form.
    */
   private static final String[] DIGEST_NAMES_WITH_NONE = new String[] {
      "SHA1",
      "SHA224",
      "SHA256",
      "SHA384",
      "SHA512",
      "SHA512-224",
      "SHA512-256",
      "NoDigest"
   };
   /**
    * keyBits stored by setPbeParams when the PBE options carry no explicit key size.
    */
   private static final Integer DEFAULT_KEY_BITS = Integer.valueOf("128");

   /**
    * For a 3DES_EDE name, turns the key count 1, 2 or 3 into 64, 128 or 192 bits. Any other name
    * or count comes back unchanged, so ("3DES_EDE", 4) returns 4.
    */
   public static int adjustKeyBits(String name, int keyCount)
   {
      if (AlgorithmNameUtil.matchesName(name, "3DES_EDE"))
      {
         if (keyCount == 1)
         {
            return 64;
         }
         if (keyCount == 2)
         {
            return 128;
         }
         if (keyCount == 3)
         {
            return 192;
         }
      }
      return keyCount;
   }

   /**
    * Only the exact, case-sensitive "X942DH" is renamed. Every other name, including differently
    * cased ones, passes through.
    */
   public static String normalizeDhName(String name)
   {
      return "X942DH".equals(name) ? "DH" : name;
   }

   /**
    * params is the hyphen-split PBE option list, and its third entry is the key size. For example,
    * DESede with {"PKCS5V2PBE", "1000", "2"} gives "128", and DES with "56" gives "64". With fewer
    * than three entries a default is picked from the cipher instead.
    */
   private static String defaultKeyBits(String cipher, String[] params)
   {
      if (params.length == 3)
      {
         String keyParam = params[2];
         if (AlgorithmNameUtil.matchesName(cipher, "DESede"))
         {
            if (keyParam.equals("3"))
            {
               return "192";
            }
            if (keyParam.equals("2"))
            {
               return "128";
            }
            if (keyParam.equals("1"))
            {
               return "64";
            }
         }
         else if (AlgorithmNameUtil.matchesName(cipher, "DES"))
         {
            if (keyParam.equals("-1") || keyParam.equals("56") || keyParam.equals("64"))
            {
               return "64";
            }
         }
         else if (AlgorithmNameUtil.matchesName(cipher, "DESX"))
         {
            if (keyParam.equals("-1") || keyParam.equals("120") || keyParam.equals("192"))
            {
               return "192";
            }
         }
         else
         {
            if (AlgorithmNameUtil.matchesName(cipher, "AES"))
            {
               return keyParam;
            }
            if (AlgorithmNameUtil.matchesName(cipher, "RC2"))
            {
               return keyParam;
            }
            if (AlgorithmNameUtil.matchesName(cipher, "RC5"))
            {
               return keyParam;
            }
         }
         // Any cipher and value pair not handled above returns the raw key parameter, for example
         // an unrecognised DESede count of "4".
         return keyParam;
      }
      // These defaults compare names with exact, case-sensitive equals rather than matchesName:
      // "DESede" gives 192, "DES" gives 64, and anything else gives 128.
      if ("DESede".equals(cipher))
      {
         return "192";
      }
      return "DES".equals(cipher) ? "64" : "128";
   }

   /**
    * Needs exactly two parts, then joins them, so {"AES", "CBC"} becomes "AES/CBC". Any other
    * count throws and the message shows the joined name.
    */
   public static String buildCipherName(String[] parts)
      throws JSAFE_UnimplementedException
   {
      AlgorithmStrings.checkParamCount(2, parts);
      return AlgorithmStrings.joinAlgorithmParts(parts);
   }

   /**
    * Needs four parts, of which only parts 1 to 3 feed the result. Example: {x, "SHA1", "DES",
    * "PKCS5PBE-1000"} returns "PBSHA1/DES/PKCS5" and leaves iterCount 1000 and keyBits 128 in
    * params.
    */
   public static String buildPbeAlgorithm(String[] parts, AlgInputParams params)
      throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException
   {
      AlgorithmStrings.checkParamCount(4, parts);
      String[] result = new String[3];
      result[0] = new StringBuilder().append("PB").append(parts[1]).toString();
      result[1] = identityName(parts[2]);
      String[] pbeParams = ParamStrings.split(parts[3], "-");
      result[2] = getPbeFamily(pbeParams[0]);
      // Option errors thrown here abort the call before any name is returned, but keyBits may
      // already have been written to params.
      setPbeParams(pbeParams, params);
      return AlgorithmStrings.joinAlgorithmParts(result);
   }

   /**
    * Case-insensitive linear search that returns the array's own spelling. When nothing matches it
    * throws, naming the requested algorithm.
    */
   private static String findSupportedName(String[] supported, String name)
      throws JSAFE_UnimplementedException
   {
      for (int index = 0; index < supported.length; index++)
      {
         if (supported[index].equalsIgnoreCase(name))
         {
            return supported[index];
         }
      }
      throw new JSAFE_UnimplementedException(new StringBuilder().append("Algorithm not supported for operation: ").append(name).toString());
   }

   /**
    * Parses the PSS padding part into integers with ParamStrings.parseIntArray and stores the
    * result as "tfOption". A parse failure is rethrown as JSAFE_InvalidParameterException.
    */
   private static void setPssTfOption(String option, AlgInputParams params)
      throws JSAFE_InvalidParameterException
   {
      int[] values;
      try
      {
         values = ParamStrings.parseIntArray(option);
      }
      catch (InvalidAlgorithmParameterException e)
      {
         throw new JSAFE_InvalidParameterException(e);
      }
      Integer tfOption;
      // A single integer must be 1 or 2. Any other count of integers, including none, falls back
      // to tfOption 1.
      if (values.length == 1)
      {
         if (values[0] != 1 && values[0] != 2)
         {
            throw new JSAFE_InvalidParameterException("PKCS1V2PSS tfOption must be either 1 or 2.");
         }
         tfOption = Integer.valueOf(values[0]);
      }
      else
      {
         tfOption = Integer.valueOf(1);
      }
      params.set("tfOption", tfOption);
   }

   // Layout: length of sharedData1, its bytes, length of sharedData2, its bytes
   @SneakyThrows
   public static void setSharedData(int[] values, AlgInputParams params)
   {
      // An empty array sets nothing, so neither sharedData1 nor sharedData2 is written.
      if (values.length != 0)
      {
         try
         {
            int index = 0;
            // The total length must equal both lengths plus their two length slots. For example,
            // {2, a, b, 1, c} has 5 entries and 2 + 1 + 2 = 5. Reading the second length may run
            // past the array, and that is caught below.
            if (values.length != values[index++] + values[values[0] + 1] + 2)
            {
               // This checked exception escapes without a throws clause because Lombok's
               // @SneakyThrows rethrows it unchecked.
               throw new JSAFE_InvalidParameterException("Invalid number of instantiation parameters.");
            }
            // index is already 1 after the length check, so the copy reads values[1] through
            // values[values[0]].
            byte[] sharedData = new byte[values[0]];
            for (int first = 0; first < values[0]; first++)
            {
               // The narrowing cast keeps only the low 8 bits, so 256 is stored as 0.
               sharedData[first] = (byte)values[index++];
            }
            params.set("sharedData1", sharedData);
            sharedData = new byte[values[values[0] + 1]];
            for (int second = 0; second < values[values[0] + 1]; second++)
            {
               // The second block starts after the first length slot, the first bytes and the
               // second length slot, that is at values[0] + 2.
               sharedData[second] = (byte)values[values[0] + second + 1 + 1];
            }
            params.set("sharedData2", sharedData);
         }
         catch (ArrayIndexOutOfBoundsException e)
         {
            throw new JSAFE_InvalidParameterException("Invalid number of parameters.");
         }
      }
   }

   public static String passThrough(String name)
   {
      return name;
   }

   /**
    * Handles one to three parts: the block cipher family, then the mode as given, then the mapped
    * padding. Example: {"AES256", "CBC", "PKCS5Padding"} gives "AES/CBC/PKCS5Pad". An empty array
    * gives "".
    */
   public static String buildAlgorithmName(String[] parts)
   {
      String[] result = new String[parts.length];
      switch (parts.length)
      {
      case 1:
         result[0] = mapBlockCipherName(parts[0]);
         break;
      case 2:
         result[1] = parts[1];
         result[0] = mapBlockCipherName(parts[0]);
         break;
      case 3:
         result[2] = mapPadding(parts[2]);
         result[1] = parts[1];
         result[0] = mapBlockCipherName(parts[0]);
      }
      return AlgorithmStrings.joinAlgorithmParts(result);
   }

   /**
    * The output gains one part because the PBE family is inserted at index 1 and the option part
    * is replaced by key bits. Example: {"PBKDF2", "HMACSHA1", "AES256", "CBC",
    * "PKCS5V2PBE-2048-256"} gives "PBKDF2/PKCS5V2/HMACSHA1/AES/CBC/256" with iterCount 2048.
    */
   public static String buildPbkdfName(String[] parts, AlgInputParams params)
      throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException
   {
      String[] result = new String[parts.length + 1];
      Integer iterCount;
      if (parts.length == 5)
      {
         String[] pbeParams = ParamStrings.split(parts[4], "-");
         result[0] = parts[0];
         result[1] = getPbeFamily(pbeParams[0]);
         result[2] = parts[1];
         result[3] = mapBlockCipherName(parts[2]);
         result[4] = mapFeedbackMode(parts[3]);
         result[5] = defaultKeyBits(result[3], pbeParams);
         iterCount = parseIterCount(pbeParams);
      }
      else
      {
         // Only four or five parts are accepted. The four-part form has no mode and keeps the
         // cipher name unmapped.
         if (parts.length != 4)
         {
            throw new JSAFE_UnimplementedException(new StringBuilder().append("Unsupported alg: ").append(AlgorithmStrings.joinAlgorithmParts(parts)).toString());
         }
         String[] pbeParams = ParamStrings.split(parts[3], "-");
         result[0] = parts[0];
         result[1] = getPbeFamily(pbeParams[0]);
         result[2] = parts[1];
         result[3] = parts[2];
         result[4] = defaultKeyBits(result[3], pbeParams);
         iterCount = parseIterCount(pbeParams);
      }
      // The count is stored as parsed, including 0 when no count was given. Unlike setPbeParams,
      // it does not reject zero or negative counts.
      params.set("iterCount", iterCount);
      return AlgorithmStrings.joinAlgorithmParts(result);
   }

   /**
    * An option list holding only the family name yields 0. A non-numeric second entry throws
    * JSAFE_InvalidParameterException.
    */
   private static Integer parseIterCount(String[] params)
      throws JSAFE_InvalidParameterException
   {
      if (params.length < 2)
      {
         return Integer.valueOf("0");
      }
      try
      {
         return Integer.valueOf(params[1]);
      }
      catch (NumberFormatException e)
      {
         throw new JSAFE_InvalidParameterException("Invalid iterCount");
      }
   }

   public static String identityName(String name)
   {
      return name;
   }

   /**
    * Handles plain RSA (PKCS1 by default), RSA with a padding name, the six-part OAEP form and the
    * ECIES forms. Example: {"RSA", "PKCS1V2OAEPPad"} gives "RSA/OAEP/SHA1/MGF1/SHA1", and {"RSA",
    * "PKCS1V2OAEPPad", "SHA256", "MGF1", "SHA256", "SpecifiedParams"} gives
    * "RSA/OAEP/SHA256/MGF1/SHA256".
    */
   public static String buildRsaName(String[] parts, AlgInputParams params)
      throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException
   {
      if (parts.length == 1 && AlgorithmNameUtil.matchesName(parts[0], "RSA"))
      {
         return "RSA/PKCS1";
      }
      if (parts.length == 2 && AlgorithmNameUtil.matchesName(parts[0], "RSA"))
      {
         return new StringBuilder().append("RSA/").append(mapPadding(parts[1])).toString();
      }
      if (parts.length == 6 && AlgorithmNameUtil.matchesName("RSA", parts[0]))
      {
         AlgorithmStrings.checkAlgorithmName("PKCS1V2OAEPPad", parts[1]);
         AlgorithmStrings.checkAlgorithmName("MGF1", parts[3]);
         AlgorithmStrings.checkAlgorithmName("SpecifiedParams", parts[5]);
         return new StringBuilder()
            .append("RSA/OAEP/")
            .append(identityName(parts[2]))
            .append("/MGF1/")
            .append(identityName(parts[4]))
            .toString();
      }
      // Before the ECIES names are matched, the first part is parsed as an integer array and
      // passed to setSharedData. A parse failure becomes JSAFE_InvalidParameterException.
      try
      {
         setSharedData(ParamStrings.parseIntArray(parts[0]), params);
      }
      catch (InvalidAlgorithmParameterException e)
      {
         throw new JSAFE_InvalidParameterException(e);
      }
      // ECIESXOR accepts one or four parts, and parts[1] goes last in the output. Example:
      // {"ECIESXOR", "ECDHC", "SHA256", "SHA1"} gives "ECIES/XOR/SHA256/SHA1/ECDHC".
      if (AlgorithmNameUtil.matchesName(parts[0], "ECIESXOR"))
      {
         AlgorithmStrings.checkParamCountOneOf(new int[] {
            1,
            4
         }, parts);
         if (parts.length == 1)
         {
            return "ECIES/XOR/SHA1/SHA1/ECDHC";
         }
         String[] result = new String[] {
            "ECIES",
            "XOR",
            getDigestName(parts[2]),
            getDigestName(parts[3]),
            parts[1]
         };
         return AlgorithmStrings.joinAlgorithmParts(result);
      }
      // An optional fifth part chooses both the cipher and its key length, so "AES256" adds "AES"
      // and "256". Without it the name uses AES with 128 bits.
      if (AlgorithmNameUtil.matchesName(parts[0], "ECIES"))
      {
         AlgorithmStrings.checkParamCountOneOf(new int[] {
            1,
            4,
            5
         }, parts);
         if (parts.length == 1)
         {
            return "ECIES/AES/SHA1/SHA1/ECDHC/128";
         }
         String[] result = new String[] {
            "ECIES",
            parts.length == 5 ? mapBlockCipherName(parts[4]) : "AES",
            getDigestName(parts[2]),
            getDigestName(parts[3]),
            parts[1],
            parts.length == 5 ? getKeyLengthFromAes(parts[4]) : "128"
         };
         return AlgorithmStrings.joinAlgorithmParts(result);
      }
      throw new JSAFE_UnimplementedException(new StringBuilder().append("Algorithm not supported: ").append(AlgorithmStrings.joinAlgorithmParts(parts)).toString());
   }

   /**
    * Accepts only real digests; "NoDigest" is rejected here.
    */
   public static String getDigestName(String name)
      throws JSAFE_UnimplementedException
   {
      return findSupportedName(DIGEST_NAMES, name);
   }

   /**
    * Three parts are digest/algorithm/padding. Four parts are the X931RSA form with "NoDigest",
    * where the fourth part names the digest. Five parts are RSA-PSS with an explicit MGF1 digest.
    */
   public static String buildSignatureName(String[] parts, AlgInputParams params)
      throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException
   {
      if (parts.length == 3)
      {
         if (AlgorithmNameUtil.matchesName(parts[1], "X931RSA"))
         {
            AlgorithmStrings.checkAlgorithmName("X931Pad", parts[2]);
            return new StringBuilder().append(findSupportedName(DIGEST_NAMES, parts[0])).append("/X931RSA").toString();
         }
         // DSA and ECDSA require NoPad but allow "NoDigest" as the digest.
         if (AlgorithmNameUtil.matchesName(parts[1], "ECDSA") || AlgorithmNameUtil.matchesName(parts[1], "DSA"))
         {
            AlgorithmStrings.checkAlgorithmName("NoPad", parts[2]);
            return new StringBuilder().append(findSupportedName(DIGEST_NAMES_WITH_NONE, parts[0])).append("/").append(passThroughMode(parts[1])).toString();
         }
         // Any other algorithm in this form must be RSA, and the padding part selects the output
         // form.
         AlgorithmStrings.checkAlgorithmName("RSA", parts[1]);
         if ("PKCS1Block01Pad".equals(parts[2]))
         {
            return new StringBuilder()
               .append(identityName(parts[0]))
               .append("/RSA")
               .toString();
         }
         // X9.31 padding with the plain RSA name is allowed only with SHA1.
         if ("X931Pad".equals(parts[2]))
         {
            AlgorithmStrings.checkAlgorithmName("SHA1", parts[0]);
            return new StringBuilder()
               .append(identityName(parts[0]))
               .append("/X931RSA")
               .toString();
         }
         if ("NoPad".equals(parts[2]))
         {
            return new StringBuilder()
               .append(identityName(parts[0]))
               .append("/RawRSA")
               .toString();
         }
         // Any padding that starts with PKCS1V2PSS is accepted, and the whole string is handed to
         // setPssTfOption.
         if (!parts[2].startsWith("PKCS1V2PSS"))
         {
            throw new JSAFE_UnimplementedException(new StringBuilder().append("Algorithm not supported: ").append(AlgorithmStrings.joinAlgorithmParts(parts)).toString());
         }
         // The MGF1 digest repeats the message digest, so {"SHA256", "RSA", "PKCS1V2PSS"} gives
         // "SHA256/RSAPSS/MGF1/SHA256". The digest is not checked against DIGEST_NAMES on this
         // path.
         setPssTfOption(parts[2], params);
         return new StringBuilder()
            .append(identityName(parts[0]))
            .append("/RSAPSS/MGF1/")
            .append(identityName(parts[0]))
            .toString();
      }
      // Example: {"NoDigest", "X931RSA", "X931Pad", "SHA256"} gives "NoDigest/X931RSA/SHA256".
      if (parts.length == 4)
      {
         if (!AlgorithmNameUtil.matchesName(parts[1], "X931RSA"))
         {
            throw new JSAFE_UnimplementedException(new StringBuilder().append("Algorithm not supported: ").append(AlgorithmStrings.joinAlgorithmParts(parts)).toString());
         }
         AlgorithmStrings.checkAlgorithmName("NoDigest", parts[0]);
         AlgorithmStrings.checkAlgorithmName("X931Pad", parts[2]);
         return new StringBuilder()
            .append("NoDigest/X931RSA/")
            .append(findSupportedName(DIGEST_NAMES_WITH_NONE, parts[3]))
            .toString();
      }
      // Example: {"SHA256", "RSA", "PKCS1V2PSS", "MGF1", "SHA1"} gives "SHA256/RSAPSS/MGF1/SHA1".
      // tfOption is stored before the MGF1 and digest checks, so params can change even when the
      // call throws.
      if (parts.length == 5)
      {
         AlgorithmStrings.checkAlgorithmName("RSA", parts[1]);
         if (!parts[2].startsWith("PKCS1V2PSS"))
         {
            throw new JSAFE_UnimplementedException(new StringBuilder().append("Algorithm not supported").append(AlgorithmStrings.joinAlgorithmParts(parts)).toString());
         }
         setPssTfOption(parts[2], params);
         AlgorithmStrings.checkAlgorithmName("MGF1", parts[3]);
         String[] result = new String[] {
            getDigestName(parts[0]),
            "RSAPSS",
            "MGF1",
            getDigestName(parts[4])
         };
         return AlgorithmStrings.joinAlgorithmParts(result);
      }
      throw new JSAFE_UnimplementedException(new StringBuilder().append("Algorithm not supported: ").append(AlgorithmStrings.joinAlgorithmParts(parts)).toString());
   }

   /**
    * Returns null for names it does not know. AES and XTS are matched by case-sensitive prefix,
    * while the other names must match whole, ignoring case.
    */
   public static String normalizeSymmetricName(String name)
   {
      if (name.equalsIgnoreCase("3DES_EDE"))
      {
         return "DESede";
      }
      if (name.startsWith("AES") || name.startsWith("XTS") || name.equalsIgnoreCase("RC2") || name.equalsIgnoreCase("RC4") || name.equalsIgnoreCase("RC5") || name.equalsIgnoreCase("DES") || name.equalsIgnoreCase("DESede") || name.equalsIgnoreCase("DESX") || name.equalsIgnoreCase("HMAC"))
      {
         return name;
      }
      return null;
   }

   /**
    * pbeParams[0] is the family, and the option counts exclude it. PKIXPBE needs exactly one
    * option, the iteration count, and sets no keyBits. Other families take zero to two options.
    * Non-numeric values throw NumberFormatException unwrapped.
    */
   private static void setPbeParams(String[] pbeParams, AlgInputParams params)
      throws JSAFE_InvalidParameterException
   {
      Integer iterCount = Integer.valueOf(0);
      if ("PKIXPBE".equals(pbeParams[0]))
      {
         AlgorithmStrings.checkInputParamCount(1, pbeParams);
         iterCount = Integer.valueOf(pbeParams[1]);
      }
      else
      {
         AlgorithmStrings.checkInputParamCountOneOf(new int[] {
            0,
            1,
            2
         }, pbeParams);
         // A third entry is stored both as keyBits and as keyBitsSpecified. Otherwise only the
         // default keyBits is stored.
         if (pbeParams.length == 3)
         {
            params.set("keyBits", Integer.valueOf(pbeParams[2]));
            params.set("keyBitsSpecified", Integer.valueOf(pbeParams[2]));
         }
         else
         {
            params.set("keyBits", DEFAULT_KEY_BITS);
         }
         if (pbeParams.length >= 2)
         {
            iterCount = Integer.parseInt(pbeParams[1]);
            // For non-PKIX families, "PKCS5PBE-0" is rejected. When the count is omitted,
            // iterCount stays 0.
            if (iterCount.intValue() <= 0)
            {
               throw new JSAFE_InvalidParameterException("Iteration count must be greater than 0.");
            }
         }
      }
      params.set("iterCount", iterCount);
   }

   /**
    * Exact, case-sensitive match against three KDF names. Anything else throws.
    */
   public static String checkKdfName(String name)
      throws JSAFE_UnimplementedException
   {
      if (name.equals("PBKDF2") || name.equals("KDFTLS10") || name.equals("KDFTLS12"))
      {
         return name;
      }
      throw new JSAFE_UnimplementedException(new StringBuilder()
         .append("Algorithm not supported for operation: ")
         .append(name)
         .toString());
   }

   /**
    * Matches by prefix and returns null when no family fits. No prefix here is a prefix of
    * another, so the order of the checks does not change the result.
    */
   public static String getPbeFamily(String name)
   {
      if (name.startsWith("PKIXPBE"))
      {
         return "PKIX";
      }
      if (name.startsWith("PKCS12"))
      {
         return "PKCS12";
      }
      if (name.startsWith("PKCS5PBE"))
      {
         return "PKCS5";
      }
      if (name.startsWith("PKCS5V2PBE"))
      {
         return "PKCS5V2";
      }
      if (name.startsWith("SSLCPBE"))
      {
         return "SSLCPBE";
      }
      return null;
   }

   /**
    * Matching ignores case, and unknown paddings come back unchanged. OAEP expands to its SHA1
    * digest and SHA1 MGF1 defaults.
    */
   public static String mapPadding(String name)
   {
      if (name.equalsIgnoreCase("PKCS5Padding"))
      {
         return "PKCS5Pad";
      }
      if (name.equalsIgnoreCase("ISO10126Padding"))
      {
         return "ISO10126Pad";
      }
      if (name.equalsIgnoreCase("NoPadding"))
      {
         return "NoPad";
      }
      if (name.equalsIgnoreCase("PKCS1Block02Pad"))
      {
         return "PKCS1";
      }
      if (name.equalsIgnoreCase("PKCS1V2OAEPPad"))
      {
         return "OAEP/SHA1/MGF1/SHA1";
      }
      if (name.equalsIgnoreCase("PKCS1BlockSSLPad"))
      {
         return "PKCS1BlockSSLPad";
      }
      return name;
   }

   /**
    * Drops any suffix after CFB or OFB, so "CFB8" becomes "CFB". null passes through.
    */
   public static String mapFeedbackMode(String name)
   {
      if (name == null)
      {
         return null;
      }
      if (name.startsWith("CFB"))
      {
         return "CFB";
      }
      if (name.startsWith("OFB"))
      {
         return "OFB";
      }
      return name;
   }

   /**
    * Only two-part names get a padding appended. For example, "SHA1/RSA" becomes
    * "SHA1/RSA/PKCS1Block01Pad", "SHA1/X931RSA" gets X931Pad, and any other algorithm gets NoPad.
    * Names with other part counts are returned as given.
    */
   public static String buildRsaPadding(String name)
   {
      String[] parts = ParamStrings.splitOnSlash(name);
      if (parts.length == 2)
      {
         if (AlgorithmNameUtil.matchesName(parts[1], "RSA"))
         {
            name = new StringBuilder()
               .append(name)
               .append("/PKCS1Block01Pad")
               .toString();
         }
         else if (AlgorithmNameUtil.matchesName(parts[1], "X931RSA"))
         {
            name = new StringBuilder()
               .append(name)
               .append("/X931Pad")
               .toString();
         }
         else
         {
            name = new StringBuilder()
               .append(name)
               .append("/NoPad")
               .toString();
         }
      }
      return name;
   }

   /**
    * Several prefixes collapse to FIPS186Random, and the DRBG names lose any suffix, so
    * "CTRDRBG128" becomes "CTRDRBG". null and unknown names pass through.
    */
   public static String mapPrngName(String name)
   {
      if (name == null)
      {
         return null;
      }
      if (name.startsWith("FIPS186PRNGX"))
      {
         return "FIPS186Random";
      }
      if (name.startsWith("X931Random") || name.startsWith("MD5") || name.startsWith("SHA1"))
      {
         return "FIPS186Random";
      }
      if (name.startsWith("HMACDRBG"))
      {
         return "HMACDRBG";
      }
      if (name.startsWith("HASHDRBG"))
      {
         return "HASHDRBG";
      }
      if (name.startsWith("CTRDRBG"))
      {
         return "CTRDRBG";
      }
      return name;
   }

   /**
    * Matches by case-sensitive prefix and drops key-size suffixes, so "AES192" becomes "AES" and
    * "3DES_EDE" becomes "DESede".
    */
   private static String mapBlockCipherName(String name)
   {
      if (name.startsWith("RC2"))
      {
         return "RC2";
      }
      if (name.startsWith("RC5"))
      {
         return "RC5";
      }
      if (name.startsWith("AES"))
      {
         return "AES";
      }
      if (name.startsWith("3DES_EDE"))
      {
         return "DESede";
      }
      return name;
   }

   /**
    * Compares whole names, ignoring case, and returns "0" for any name it does not list.
    */
   private static String getKeyLengthFromAes(String name)
   {
      if ("AES128".equalsIgnoreCase(name) || "AES".equalsIgnoreCase(name))
      {
         return "128";
      }
      if ("AES192".equalsIgnoreCase(name))
      {
         return "192";
      }
      if ("AES256".equalsIgnoreCase(name))
      {
         return "256";
      }
      if ("3DES_EDE".equalsIgnoreCase(name))
      {
         return "192";
      }
      return "0";
   }

   private static String passThroughMode(String name)
   {
      return name;
   }
}
