/*
 * Reads the toolkit's configuration when the class loads. Each setting comes from the
 * java.security property of that name, then the system property, then a built-in default, and is
 * held in a static field that the getters return unchanged. Fields initialize in declaration
 * order, so algorithmMap is built before resolveDefaultRandom looks keys up in it. The initial
 * FIPS mode must agree across three property names, and a conflict throws SecurityException during
 * class initialization. getAuthLevel and getFipsModeCode turn the resolved strings into numeric
 * codes.
 */
package com.rsa.cryptoj.keys;

import java.io.File;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

public final class FipsConfig
{
    /**
     * Reseed timeout used when the property is unset or is not an integer.
     */
    private final static int DEFAULT_RESEED_TIMEOUT = 300000;

    /**
     * Must stay declared above defaultRandom, whose initializer reads it through isUnmapped.
     */
    public final static Map algorithmMap = buildAlgorithmMap();

    private static final String pbes2Alg = "PBES2";

    private final static String FIPS_USE_ERROR =
            "Invalid use of the FIPS140 security level APIs";

    private final static String jceInitialModeKey =
            "com.rsa.cryptoj.jce.fips140initialmode";

    private final static String jsafeInitialModeKey =
            "com.rsa.cryptoj.jsafe.fips140initialmode";

    private final static String initialModeKey =
            "com.rsa.cryptoj.fips140initialmode";

    private final static String eventHandlerKey =
            "com.rsa.cryptoj.eventhandler";

    private final static String loggerKey = "com.rsa.crypto.logger";

    private final static String fipsAuthKey = "com.rsa.cryptoj.fips140auth";

    private final static String autogenSerialKey =
            "com.rsa.cryptoj.autogenserialnum";

    private final static String reseedTimeoutKey =
            "com.rsa.cryptoj.random.reseedtimeout";

    private final static String disableCspReseedKey =
            "com.rsa.cryptoj.random.disablecspreseed";

    private final static String disablePersonalKey =
            "com.rsa.cryptoj.random.disablepersonal";

    private final static String disableSignCheckKey =
            "com.rsa.cryptoj.signature.rsa.disablesigncheck";

    private final static String defaultPbeKey =
            "com.rsa.cryptoj.pkcs12.defaultpbe";

    private final static String outputMacKey =
            "com.rsa.cryptoj.pkcs12.outputmac";

    private final static String configFileKey =
            "com.rsa.cryptoj.configfile";

    private final static String strictEncodingKey =
            "com.rsa.cryptoj.cert.strictencoding";

    private final static String defaultRandomKey =
            "com.rsa.crypto.default.random";

    private final static String nativePathKey =
            "com.rsa.cryptoj.native.fips140.path";

    private final static String katStatusFileKey =
            "com.rsa.cryptoj.fips140.katstatus.file";

    private final static String nameConstraintKey =
            "com.rsa.cryptoj.process.nameconstraint.extn";

    private final static String disableBlindingKey =
            "com.rsa.cryptoj.disable.blinding";

    /**
     * Values set under the three security-property names must match exactly, case included. When
     * none is set, only the system property under the first name is consulted.
     */
    public final static String fipsInitialMode =
            getConsistentProperty(initialModeKey, jsafeInitialModeKey,
                                  jceInitialModeKey, "fips140initialmode");

    private final static String eventHandler = getProperty(eventHandlerKey);

    public final static String fipsAuthMode =
             getProperty(fipsAuthKey);

    public static final String configFile = getProperty(configFileKey);

    public static final String defaultRandom = resolveDefaultRandom();

    private static final String loggerName = getProperty(loggerKey);

    private static final String katStatusFile = getProperty(katStatusFileKey);

    private static final String nativePath = getProperty(nativePathKey);

    /**
     * Boolean.parseBoolean yields true only for "true" in any case, so an unset value or one such
     * as "yes" leaves serial number autogeneration off.
     */
    private static final boolean autogenSerialNum =
            Boolean.parseBoolean(getProperty(autogenSerialKey));

    private static final int reseedTimeout =
            getIntProperty(reseedTimeoutKey, DEFAULT_RESEED_TIMEOUT);

    // Enabled unless the matching disable property is "true".
    private static final boolean cspReseedEnabled =
            !Boolean.parseBoolean(getProperty(disableCspReseedKey));

    private static final boolean personalEnabled =
            !Boolean.parseBoolean(getProperty(disablePersonalKey));

    private static final boolean signCheckEnabled =
            !Boolean.parseBoolean(getProperty(disableSignCheckKey));

    private static final String defaultPbe =
             getPropertyOrDefault(defaultPbeKey, pbes2Alg);

    /**
     * The default applies only when both the security and the system property are absent. For
     * example, a value of "no" gives false, not the default true.
     */
    private static final boolean outputMac =
            Boolean.parseBoolean(getPropertyOrDefault(outputMacKey, "true"));

    private static final boolean nameConstraintExtn =
            Boolean.parseBoolean(getPropertyOrDefault(nameConstraintKey, "true"));

    private static final boolean strictEncoding =
            Boolean.parseBoolean(getPropertyOrDefault(strictEncodingKey, "true"));

    /**
     * Blinding stays enabled unless the property reads "true".
     */
    private static final boolean blindingDisabled =
          Boolean.parseBoolean(getPropertyOrDefault(disableBlindingKey, "false"));

    /**
     * Example: a value of "abc" fails to parse and returns def, which is 300000 for the reseed
     * timeout.
     */
    static int getIntProperty(String name, int def)
    {
      int result = def;
      String val = getProperty(name);

      if (val != null)
      {
        try
        {
          result = Integer.parseInt(val);
        }
        catch (NumberFormatException e)
        {
          // Fall through with default
        }
      }

      return result;
    }

    /**
     * Outside FIPS mode the level is 1. In FIPS mode an unset or "LEVEL1" setting gives 1 and
     * "LEVEL2" gives 2, with case ignored. Any other value throws SecurityException.
     */
    public static int getAuthLevel(boolean isFips)
    {
      if (!isFips)
      {
        return 1;
      }
      else if (fipsAuthMode == null ||
              fipsAuthMode.equalsIgnoreCase("LEVEL1"))
      {
        return 1;
      }
      else if (fipsAuthMode.equalsIgnoreCase("LEVEL2"))
      {
        return 2;
      }
      else
      {
        throw new SecurityException(
                "Unsupported FIPS140 authentication mode: "
                        + fipsAuthMode);
      }
    }

    static File getConfigFile()
    {
      // Throws when the config file property is unset or empty. Nothing checks that the file
      // exists.
      if (configFile == null || configFile.length() == 0)
      {
        throw new CryptoJException(FIPS_USE_ERROR);
      }

      return new File(configFile);
    }

    static String getProperty(String name)
    {
      // A security property shadows a system property of the same name. A null result means
      // neither is set.
      String val = Security.getProperty(name);

      if (val == null)
      {
        val = System.getProperty(name);
      }

      return val;
    }

    static String getPropertyOrDefault(String name, String defVal)
    {
      String val = Security.getProperty(name);

      if (val == null)
      {
        val = System.getProperty(name);
      }

      if (val == null)
      {
        val = defVal;
      }

      return val;
    }

    static String getConsistentProperty(String name1, String name2,
                                     String name3, String logicalName)
    {
      // Returns null only when all three security properties and the system property under name1
      // are unset.
      String consistentProp = resolveProperty(name1, name2, name3, logicalName);

      if (consistentProp != null)
      {
        return consistentProp;
      }

      return System.getProperty(name1);
    }

    static int getFipsModeCode(boolean mode)
    {
      // FIPS140_MODE and FIPS140_ECC_MODE give 0, NON_FIPS140_MODE gives 1, and the two SSL modes
      // give 2, with case ignored. Any other or unset value gives 0 when mode is true and 1 when
      // false.
      if ("FIPS140_MODE".equalsIgnoreCase(fipsInitialMode))
      {
        return 0;
      }

      if ("FIPS140_ECC_MODE".equalsIgnoreCase(fipsInitialMode))
      {
        return 0;
      }

      if ("NON_FIPS140_MODE".equalsIgnoreCase(fipsInitialMode))
      {
        return 1;
      }

      if ("FIPS140_SSL_MODE".equalsIgnoreCase(fipsInitialMode))
      {
        return 2;
      }

      if ("FIPS140_SSL_ECC_MODE".equalsIgnoreCase(fipsInitialMode))
      {
        return 2;
      }

      if (!mode)
      {
        return 1;
      }

      return 0;
    }

    static String getEventHandler()
    {
      return eventHandler;
    }

    // Returns the value of whichever of the three security properties are set;
    // all set values must be equal.
    private static String resolveProperty(String name1, String name2,
                                          String name3, String logicalName)
    {
      String prop1Value = Security.getProperty(name1);
      String prop2Value = Security.getProperty(name2);
      String prop3Value = Security.getProperty(name3);

      // Unset names are ignored and the set ones are compared with String.equals. For example,
      // name1="FIPS140_MODE" with the others unset returns that value, but name1="FIPS140_MODE"
      // with name2="fips140_mode" differs in case and falls through to the exception.
      if (prop1Value == null)
      {
        if (prop2Value == null)
        {
          return prop3Value;
        }

        if (prop3Value == null)
        {
          return prop2Value;
        }

        if (prop2Value.equals(prop3Value))
        {
          return prop3Value;
        }
      }
      else
      {
        if (prop2Value == null)
        {
          if (prop3Value == null)
          {
            return prop1Value;
          }

          if (prop1Value.equals(prop3Value))
          {
            return prop3Value;
          }
        }
        else
        {
         boolean match = prop1Value.equals(prop2Value);

         if (prop3Value == null)
         {
           if (match)
           {
             return prop1Value;
           }
         }
         else
         {
           if (match && prop1Value.equals(prop3Value))
           {
             return prop3Value;
           }
         }
        }
      }

      // Reached only when at least two of the properties are set and differ.
      throw new SecurityException("Conflicting " + logicalName
                                  + " security properties are set.");
    }

    private static Map buildAlgorithmMap()
    {
      // Maps short random-generator names to full algorithm specs. Unsuffixed names resolve to the
      // 128 variant, and both FIPS186 names map to "FIPS186Random".
      Map mapping = new HashMap();

      mapping.put("HMACDRBG256", "HMACDRBG/256/SHA256");
      mapping.put("HMACDRBG", "HMACDRBG/128/SHA1");
      mapping.put("HMACDRBG128", "HMACDRBG/128/SHA1");
      mapping.put("HMACDRBG192", "HMACDRBG/192/SHA224");

      mapping.put("HASHDRBG256", "HASHDRBG/256/SHA256");
      mapping.put("HASHDRBG", "HASHDRBG/128/SHA1");
      mapping.put("HASHDRBG128", "HASHDRBG/128/SHA1");
      mapping.put("HASHDRBG192", "HASHDRBG/192/SHA224");

      mapping.put("CTRDRBG256", "CTRDRBG/256");
      mapping.put("CTRDRBG", "CTRDRBG/128");
      mapping.put("CTRDRBG128", "CTRDRBG/128");
      mapping.put("CTRDRBG192", "CTRDRBG/192");

      mapping.put("FIPS186Random", "FIPS186Random");
      mapping.put("FIPS186PRNG", "FIPS186Random");

      return mapping;
    }

    private static boolean isUnmapped(String key)
    {
      // A null key counts as unmapped, so an unset default-random property takes the fallback.
      return key == null || !algorithmMap.containsKey(key);
    }

    static boolean isAutogenSerialNum()
    {
      return autogenSerialNum;
    }

    static String getLoggerName()
    {
      return loggerName;
    }

    static String getDefaultRandomMapping()
    {
      // resolveDefaultRandom keeps only names found in algorithmMap, so this lookup yields a spec;
      // for example "HMACDRBG" gives "HMACDRBG/128/SHA1".
      return (String)algorithmMap.get(defaultRandom);
    }

    static String getDefaultRandom()
    {
      return defaultRandom;
    }

    static String getKatStatusFile()
    {
      return katStatusFile;
    }

    static String getNativePath()
    {
      return nativePath;
    }

    static int getReseedTimeout()
    {
      return reseedTimeout;
    }

    static boolean isCspReseedEnabled()
    {
      return cspReseedEnabled;
    }

    static boolean isPersonalEnabled()
    {
      return personalEnabled;
    }

    static boolean isSignCheckEnabled()
    {
      return signCheckEnabled;
    }

    static String getDefaultPbe()
    {
      return defaultPbe;
    }

    static boolean isOutputMac()
    {
      return outputMac;
    }

    static boolean isNameConstraintExtn()
    {
      return nameConstraintExtn;
    }

    static boolean isStrictEncoding()
    {
      return strictEncoding;
    }

    private static String resolveDefaultRandom()
    {
      String key = getProperty(defaultRandomKey);

      // An unset or unknown name such as "DRBG" falls back to "CTRDRBG128", which maps to
      // "CTRDRBG/128".
      if (isUnmapped(key))
      {
        return "CTRDRBG128";
      }

      return key;
    }

    public static boolean isBlindingDisabled()
    {
      return blindingDisabled;
    }
}
