/*
 * Reports an authentication level based on module availability, and tests whether a particular JCE
 * verification method is on the current call stack.
 */
package com.rsa.cryptoj.keys;

public class JceTrustCheck
{
  public static final int LEVEL_0 = 0;
  public static final int LEVEL_1 = 1;
  public static final int LEVEL_2 = 2;
  public static final int LEVEL_3 = 3;

  /**
   * Returns only LEVEL_2 or LEVEL_0; the other two constants are never produced here.
   */
  public static int getAuthLevel()
  {
    return ModuleRegistry.isAvailable() ? LEVEL_2 : LEVEL_0;
  }

  private static boolean hasStackFrame(String className, String methodName)
  {
    // A new Throwable captures the current stack. A frame matches only when both its class and
    // method names are equal to the ones given.
    final StackTraceElement[] stackFrames = new Throwable().getStackTrace();

    for (int i=0; i<stackFrames.length; i++)
    {
      if (className.equals(stackFrames[i].getClassName()) &&
          methodName.equals(stackFrames[i].getMethodName()))
      {
        return true;
      }
    }
    return false;
  }

  public static boolean isCallerTrusted()
  {
    final String methodName;
    final String className;

    // The frame searched for depends on which JCE is detected. On Android, with neither a jar
    // verifier nor the Sun JCE present, the result is false and no stack scan is made.
    if (ByteUtil.hasJarVerifier() && !ByteUtil.isSunJce())
    {
      className = "javax.crypto.JarVerifier";
      methodName = "testSignatures";
    }
    else if (ByteUtil.isSunJce())
    {
      className = "javax.crypto.b";
      methodName = "c";
    }
    else if (!FipsModuleLoader.isAndroid())
    {
      className = "javax.crypto.SunJCE_b";
      methodName = "c";
    }
    else
    {
      return false;
    }

    return hasStackFrame(className, methodName);
  }
}
