/*
 * Compares EC and PQG domain parameters for equality.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.ECParams;
import com.rsa.crypto.PQGParams;

public class ParamEquality
{
  public static boolean sameCurveParams(ECParams p1, ECParams p2)
  {
    // Equal non-null curve names settle it. Otherwise, including when only p2 has a name, the
    // encodings are compared.
    if (p1.getCurveName() != null &&
            p1.getCurveName().equals(p2.getCurveName()))
    {
      return true;
    }

    byte[][] enc1 = DomainParamsFactory.encode("EC", p1);
    byte[][] enc2 = DomainParamsFactory.encode("EC", p2);

    // Element 5 is left out of the comparison when either side lacks it.
    if (enc1[5] == null)
    {
      enc2[5] = null;
    }
    else if (enc2[5] == null)
    {
      enc1[5] = null;
    }

    return java.util.Arrays.deepEquals(enc1, enc2);
  }

  public static boolean samePqgParams(PQGParams p1, PQGParams p2)
  {
    // Only P and G are compared.
    return p1.getP().equals(p2.getP()) && p1.getG().equals(p2.getG());
  }
}
