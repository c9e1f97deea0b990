/*
 * Reads the private value from an ECPrivateKey's OCTET STRING as a positive BigInteger, so it can
 * be stored as an INTEGER.
 */
package com.rsa.cryptoj.keys;

import java.math.BigInteger;

class EcKeyEncoder extends OtherKeyEncoder
{
  @Override
  Object parseKeyBytes(byte[] keyBytes)
  {
    Asn1Value key = Asn1Util.parse("ECPrivateKey", keyBytes);
    byte[] bytes = ((Asn1OctetString)key.elementAt(1)).getValue();
    // Signum 1 keeps a leading byte with its top bit set, such as 0x80, from making the value
    // negative.
    return new BigInteger(1, bytes);
  }
}
