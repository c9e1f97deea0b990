package com.rsa.cryptoj.keys;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Configuration of a PKCS#11 provider instance.
 */
public final class Pkcs11Config
{
  // Configurations already loaded, keyed by name.
  private static final Map cache = new HashMap();

  // The name for this instance
  private final String name;

  // Path of the PKCS#11 library; never null.
  private final String libraryPath;

  // The description for the instance
  private final String description;

  // The token label for the instance
  private final String tokenLabel;

  private static final String defaultDescription = new StringBuilder().append(VersionInfo.getProductName()).append(
    ", Acme Corp. JsafeJCE PKCS#11 Security Provider (implements RSA, DSA; AES; MD5, "
      + "SHA1, SHA224, SHA256, SHA384, SHA512; HMAC-MD5, HMAC-SHA1; RNG)").toString();

  private static final String LOAD_ERROR_MESSAGE = "Error loading PKCS11 configuration.";

  public Pkcs11Config(String name, String libraryPath, String description, String tokenLabel)
  {
    checkLibraryPath(libraryPath);

    this.name = name;
    this.libraryPath = libraryPath;
    this.description = description;
    this.tokenLabel = tokenLabel;
  }

  /**
   * Load an instance of Pkcs11Config based on a named configuration.
   * 
   * @param name
   *            name of configuration file or aliaor to be used with this
   *            this provider.
   * @param is
   *            InputStream the configuration file, in the form of property file.
   * @return Pkcs11Config
   */
  public static Pkcs11Config load(String name, InputStream is)
  {
    // Cached configurations are returned before the stream is read, so a stream passed for a
    // cached name is neither read nor closed.
    Pkcs11Config config = (Pkcs11Config)cache.get(name);
    if(config != null)
      return config;

    Properties p = new Properties();
    try
    {
      try
      {
        // Read the named file when no stream was given
        if(is == null)
          is = new FileInputStream(name);
        p.load(is);
      }
      catch(FileNotFoundException e)
      {
        throw new IllegalArgumentException(LOAD_ERROR_MESSAGE, e);
      }
      catch(IOException e)
      {
        throw new IllegalArgumentException(LOAD_ERROR_MESSAGE, e);
      }
    }
    finally
    {
      // Closes both caller-supplied and self-opened streams, even when loading fails.
      if(is != null)
      {
        try
        {
          is.close();
        }
        catch(IOException ignored)
        {

        }
      }
    }
    // A missing "library" property makes the constructor throw, and nothing is cached; name
    // defaults to empty, description to the built-in text.
    config = new Pkcs11Config(p.getProperty("name", ""), p.getProperty("library"), p.getProperty("description",
      defaultDescription), p.getProperty("tokenLabel"));
    // The cache key is the load name or path, not the "name" property; a later load of the same
    // key returns this instance until unload.
    cache.put(name, config);
    return config;
  }

  /**
   * Remove a configuration from the cache.
   * 
   * @param name
   *            name of the configuration to remove.
   */
  public static void unload(String name)
  {
    // Required before a changed configuration file can be reloaded under the same name.
    cache.remove(name);
  }

  private void checkLibraryPath(String libraryPath)
  {
    if(libraryPath == null)
    {
      throw new IllegalArgumentException("Attributes libraryPath must be set.");
    }
  }

  public String getName()
  {
    return name;
  }

  public String getLibraryPath()
  {
    return libraryPath;
  }

  public String getDescription()
  {
    return description;
  }

  public String getTokenLabel()
  {
    return tokenLabel;
  }
}
