/*
 * Decides when the class loads where the cryptographic module comes from and whether FIPS 140 mode
 * is on, then loads the module on the first getModuleConfig call. Static fields initialize in
 * order: Android detection, then the executor (which checks Android), then the static block that
 * picks the class loader, jar file and FIPS flag, and last the native library, whose name depends
 * on that flag. Loading calls the module class's load method by reflection, checks the version and
 * security level, and installs the default entropy source. Most other methods pass settings
 * through from FipsConfig.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.ModuleConfig;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;

public final class FipsModuleLoader
{
  public static final String FIPS_MODE_ERROR =
    "Invalid FIPS140 authentication mode for requested operation.";

  private static final String moduleLoadError = "Problem Loading Module.";
  private static final String androidLoadError = "Problem loading AndroidFips140Loader.";

  private static final String libraryName = "ncm";
  private static final String fipsLibraryName = "ncm_fips140";

  private static final String connectTimeoutKey = "com.rsa.cryptoj.connect.timeout";

  private static final String katStatusFileName =
    ".com.rsa.cryptoj.fips140.katstatus.properties";

  /**
   * -1 means not yet read. getConnectTimeout replaces it on its first call with a value of 0 or
   * more.
   */
  private static int connectTimeout = -1;

  private static Class moduleClass;
  private static ModuleConfig moduleConfig = null;
  /**
   * loadModuleConfig requires the module's version to equal this exactly.
   */
  private static final double expectedVersion = 6.25;
  private static final double supportedVersion = 6.25;
  private static final boolean isAndroid = detectAndroid();
  private static final boolean isJnlp = detectJnlp();
  private static final ExecutorService executor = createExecutor();
  private static ClassLoader moduleClassLoader;
  private static File jarFile;
  private static Boolean fipsModeCache;
  private static Object androidContext;
  private static final boolean nativeLoaded;

  static
  {
    // On Android the module comes from AndroidFips140Loader when that class exists and reports
    // itself loaded; it then supplies the class loader, jar and context and turns FIPS mode on.
    // Otherwise this class's own loader is used and FIPS mode is off. Elsewhere the jar is
    // located, and FIPS mode follows whether an embedded module exists.
    if (isAndroid)
    {
      Class loaderClass = loadAndroidLoader();
      if (loaderClass == null || !(Boolean) invokeStatic(loaderClass, "isLoaded"))
      {
        moduleClassLoader = FipsModuleLoader.class.getClassLoader();
        jarFile = null;
        fipsModeCache = false;
      }
      else
      {
        moduleClassLoader = (ClassLoader)invokeStatic(loaderClass, "getClassLoader");
        jarFile = (File)invokeStatic(loaderClass, "getJarFile");
        fipsModeCache = true;
        androidContext = invokeStatic(loaderClass, "getContext");
      }
    }
    else
    {
      moduleClassLoader = FipsModuleLoader.class.getClassLoader();
      jarFile = ModuleLocator.locateJar();
      fipsModeCache = detectModuleAvailable();
    }

    // Must run after fipsModeCache is set, because loadNativeLibrary picks "ncm" or "ncm_fips140"
    // through isFips140Mode.
    nativeLoaded = loadNativeLibrary();
  }

  public static boolean isPkcs12OutputMac()
  {
    return FipsConfig.isOutputMac();
  }

  public static boolean isNameConstraintExtn()
  {
    return FipsConfig.isNameConstraintExtn();
  }

  public static boolean isStrictCertEncoding()
  {
    return FipsConfig.isStrictEncoding();
  }

  public static int getConnectTimeout()
  {
    // Read once and cached. An unset, unparsable or negative setting becomes 0; for example "-5"
    // gives 0 and "30" gives 30.
    if (connectTimeout == -1)
    {
      String timeoutSetting = getSystemProperty(connectTimeoutKey);
      if (timeoutSetting != null)
      {
        try
        {
          connectTimeout = Integer.parseInt(timeoutSetting);
          if (connectTimeout < 0)
          {
            connectTimeout = 0;
          }
        }
        catch (Exception e)
        {
          connectTimeout = 0;
        }
      }
      else
      {
        connectTimeout = 0;
      }
    }

    return connectTimeout;
  }

  public static ExecutorService getExecutor()
  {
    return executor;
  }

  public static File getKatStatusFile()
  {
    // An unset property goes to getAndroidKatFile, and "DISABLED" in any case returns null. Any
    // other value is used as a path.
    String fileName = FipsConfig.getKatStatusFile();

    if (fileName == null)
    {
      return getAndroidKatFile();
    }
    else if ("DISABLED".equalsIgnoreCase(fileName))
    {
      return null;
    }

    return new File(fileName);
  }

  private static synchronized void initModule()
  {
    // If loading throws, moduleConfig stays null, and the next getModuleConfig call tries again.
    moduleConfig = loadModuleConfig();
    moduleConfig.setEntropySource(EntropySources.getDefault());
  }

  private static Class loadAndroidLoader()
  {
    try
    {
      return Class.forName("com.rsa.jsafe.android.AndroidFips140Loader");
    }
    catch (ClassNotFoundException e)
    {
      return null;
    }
  }

  private static Class loadJcmModuleClass()
  {
    try
    {
      // Initializes the class through the loader chosen in the static block. A missing class
      // becomes an Error.
      return Class.forName("com.rsa.crypto.jcm.ModuleLoader", true,
              moduleClassLoader);
    }
    catch (ClassNotFoundException e)
    {
      throw new Error("Required JCM jar not found.", e);
    }
  }

  private static boolean loadNativeLibrary()
  {
    // Any Throwable, including UnsatisfiedLinkError, yields false rather than failing class
    // initialization.
    String libName = isFips140Mode() ? fipsLibraryName : libraryName;
    try
    {
      System.loadLibrary(libName);
      return true;
    }
    catch (Throwable e)
    {
    }

    return false;
  }

  private static boolean detectAndroid()
  {
    try
    {
      Class.forName("android.app.Activity");
      return true;
    }
    catch (ClassNotFoundException e)
    {
      return false;
    }
  }

  private static boolean detectJnlp()
  {
    try
    {
      Class.forName("javax.jnlp.ServiceManager");
      return true;
    }
    catch (ClassNotFoundException e)
    {
      return false;
    }
  }

  private static boolean detectModuleAvailable()
  {
    return ModuleLocator.hasEmbeddedModule();
  }

  private static ModuleConfig loadModuleConfig()
  {
    ModuleConfig config;
    Class clazz = getModuleClass();

    try
    {
      // Calls the module class's static no-argument load method. A version other than the expected
      // one, or a non-FIPS module while the security level is 2, throws Error. Each reflective
      // failure becomes an Error whose message ends in a digit from 1 to 4.
      Method m = clazz.getDeclaredMethod("load");
      config = (ModuleConfig) m.invoke(null);

      if (config.getVersionDouble() != getExpectedVersion())
      {
        throw new Error(moduleLoadError + " JCM "
                + config.getVersionDouble() + " is the wrong version, should be "
                + getExpectedVersion() + ".");
      }

      if (!config.isFIPS140Compliant() && getSecurityLevel() == 2)
      {
        throw new Error("Invalid security level for non-FIPS140 toolkit.");
      }
    }
    catch (NoSuchMethodException e)
    {
      throw new Error(moduleLoadError + "1", e);
    }
    catch (IllegalArgumentException e)
    {
      throw new Error(moduleLoadError + "2", e);
    }
    catch (IllegalAccessException e)
    {
      throw new Error(moduleLoadError + "3", e);
    }
    catch (InvocationTargetException e)
    {
      throw new Error(moduleLoadError + "4", e);
    }
    finally
    {
      // Runs whether loading succeeded or threw. The executor is null off Android or when its
      // reflective lookup failed.
      if (executor != null)
      {
        executor.shutdown();
      }
    }

    return config;
  }

  private static ExecutorService createExecutor()
  {
    // On Android the executor comes from cu.getExecutor by reflection, and any of the caught
    // failures yields null. Every non-Android platform gets null.
    if (FipsModuleLoader.isAndroid())
    {
      try
      {
        final Class<?> providerClass = Class.forName("com.rsa.cryptoj.keys.cu");
        final Method getExecutorMethod = providerClass.getDeclaredMethod("getExecutor");
        return (ExecutorService)getExecutorMethod.invoke(null);
      }
      catch (ClassNotFoundException e)
      {
        // failure returns null
      }
      catch (NoSuchMethodException e)
      {
        // failure returns null
      }
      catch (IllegalArgumentException e)
      {
        // failure returns null
      }
      catch (IllegalAccessException e)
      {
        // failure returns null
      }
      catch (InvocationTargetException e)
      {
        // failure returns null
      }
    }

    return null;
  }

  private static File getAndroidKatFile()
  {
    // Off Android the file is placed in the user.dir directory. On Android it comes from the
    // context's getFileStreamPath, and a missing context or any reflective failure yields null.
    if (!isAndroid())
    {
      return new File(System.getProperty("user.dir") + "/" + katStatusFileName);
    }
    else if (androidContext == null)
    {
      return null;
    }

    try
    {
      final Method getStream =
              androidContext.getClass().getMethod("getFileStreamPath",
                      String.class);
      return (File) getStream.invoke(androidContext, katStatusFileName);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Shares the class lock with initModule, so concurrent first callers trigger a single load.
   */
  public static synchronized ModuleConfig getModuleConfig()
  {
    if (moduleConfig == null)
    {
      initModule();
    }

    return moduleConfig;
  }

  /**
   * Calls a declared no-argument static method. Reflective failures become Error with the Android
   * loader message.
   */
  private static Object invokeStatic(Class from, String methodName)
  {
    try
    {
      Method m = from.getDeclaredMethod(methodName);
      return m.invoke(null);
    }
    catch (NoSuchMethodException ex)
    {
      throw new Error(androidLoadError, ex);
    }
    catch (IllegalArgumentException e)
    {
      throw new Error(androidLoadError, e);
    }
    catch (IllegalAccessException e)
    {
      throw new Error(androidLoadError, e);
    }
    catch (InvocationTargetException e)
    {
      throw new Error(androidLoadError, e);
    }
  }

  static String getSystemProperty(String propertyName)
  {
    return FipsConfig.getProperty(propertyName);
  }

  /**
   * The first call triggers the module load, so it can throw the loader's Errors instead of
   * returning false.
   */
  public static boolean isModuleLoaded()
  {
    return (getModuleConfig() != null);
  }

  public static File getJarFile()
  {
    return jarFile;
  }

  public static synchronized Class getModuleClass()
  {
    if (moduleClass == null)
    {
      moduleClass = loadJcmModuleClass();
    }

    return moduleClass;
  }

  public static boolean isAndroid()
  {
    return isAndroid;
  }

  public static boolean isFips140Mode()
  {
    // The static block normally sets the cache; the embedded module is detected here only if it is
    // still unset.
    if (fipsModeCache == null)
    {
      fipsModeCache = detectModuleAvailable();
    }

    return fipsModeCache;
  }

  public static boolean isJnlpMode()
  {
    return isJnlp;
  }

  /**
   * Returns the configured config file and throws CryptoJException when that property is unset or
   * empty.
   */
  public static File getNativePath()
  {
    return FipsConfig.getConfigFile();
  }

  public static int getSecurityLevel()
  {
    return FipsConfig.getAuthLevel(isFips140Mode());
  }

  public static int getFipsModeCode()
  {
    return FipsConfig.getFipsModeCode(isFips140Mode());
  }

  public static String getEventHandler()
  {
    return FipsConfig.getEventHandler();
  }

  public static boolean isAutogenSerialNum()
  {
    return FipsConfig.isAutogenSerialNum();
  }

  public static String getLoggerName()
  {
    return FipsConfig.getLoggerName();
  }

  public static boolean isNativeLoaded()
  {
    return nativeLoaded;
  }

  /**
   * Both level checks throw SecurityException when getSecurityLevel differs from the required
   * level.
   */
  public static void requireLevel1()
  {
    if (getSecurityLevel() != 1)
    {
      throw new SecurityException(FIPS_MODE_ERROR);
    }
  }

  public static void requireLevel2()
  {
    if (getSecurityLevel() != 2)
    {
      throw new SecurityException(FIPS_MODE_ERROR);
    }
  }

  public static String getDefaultRandomMapping()
  {
    return FipsConfig.getDefaultRandomMapping();
  }

  public static String getDefaultRandomConfig()
  {
    return FipsConfig.getDefaultRandom();
  }

  public static double getExpectedVersion()
  {
    return expectedVersion;
  }

  public static double getSupportedVersion()
  {
    return supportedVersion;
  }

  public static String getNativeLibPath()
  {
    return FipsConfig.getNativePath();
  }

  public static int getReseedTimeout()
  {
    return FipsConfig.getReseedTimeout();
  }

  public static boolean isCspReseedEnabled()
  {
    return FipsConfig.isCspReseedEnabled();
  }

  public static boolean isPersonalizationEnabled()
  {
    return FipsConfig.isPersonalEnabled();
  }

  public static boolean isSignCheckEnabled()
  {
    return FipsConfig.isSignCheckEnabled();
  }

  public static String getDefaultPbe()
  {
    return FipsConfig.getDefaultPbe();
  }
}
