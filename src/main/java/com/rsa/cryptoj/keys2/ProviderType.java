/*
 * Fixed set of provider kinds, Java, Native and PKCS11, each registered under its upper-cased
 * name. fromName looks names up regardless of case, and readResolve swaps a deserialized copy for
 * the registered instance.
 */
package com.rsa.cryptoj.keys2;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class ProviderType
  implements Serializable
{
  private String name;
  private ProviderType(String name)
  {
    this.name = name;
    BY_NAME.put(this.name.toUpperCase(), this);
  }

  public static ProviderType fromName(String name)
  {
    // A null or unknown name returns null.
    return (ProviderType)BY_NAME.get(name == null ? null : name.toUpperCase());
  }

  private Object readResolve()
  {
    return fromName(name);
  }

  public String toString() {
    return name;
  }

  /**
   * Must stay above the constants: static fields initialize in text order, so otherwise the
   * constructors would put into a null map.
   */
  private static final Map BY_NAME = new HashMap();
  private static final String INVALID_PARAMETER_MESSAGE = "Device parameter invalid";
  public static final ProviderType JAVA = new ProviderType("Java");
  public static final ProviderType NATIVE = new ProviderType("Native");
  public static final ProviderType PKCS11 = new ProviderType("PKCS11");
  private static final long serialVersionUID = -1178593588794742055L;
}
