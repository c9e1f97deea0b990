package com.rsa.cryptoj.keys;

import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;

class RsaKeyEncoder extends PrivateKeyEncoder
{
  @Override
  Asn1Value buildKeyAttributes(Asn1Value encryptedKeyEnvelope, Object keyParams)
  {
    // RSA attributes store the modulus bit length, for example 2048, in place of parameters.
    Asn1Value keyAttributes = Asn1Util.build(getAttributeName(), new Object[]{encryptedKeyEnvelope, keyParams, null});
    return keyAttributes;
  }

  @Override
  String getAttributeName() {
    return "PrivateRSAKeyAttributes";
  }

  @Override
  byte[] encodeKeyBytes(Object keyInfoBytes)
  {
    RSAPrivateKey privKey = (RSAPrivateKey)keyInfoBytes;
    // A key without CRT parts, or a missing or empty encoding, means the CRT parts are unusable, so
    // only n and d are stored; the decoder then builds a non-CRT key.
    if (!(privKey instanceof RSAPrivateCrtKey) || privKey.getEncoded() == null || privKey.getEncoded().length == 0)
      keyInfoBytes = Asn1Util.build("RSAPrivateKeyObject", new Object[]{privKey.getModulus(), null, privKey
        .getPrivateExponent(), null, null, null, null, null});
    else {
      RSAPrivateCrtKey key = (RSAPrivateCrtKey)privKey;
      keyInfoBytes = Asn1Util.build("RSAPrivateKeyObject", new Object[]{key.getModulus(), key
        .getPublicExponent(), key.getPrivateExponent(), key.getPrimeP(), key
        .getPrimeQ(), key.getPrimeExponentP(), key
        .getPrimeExponentQ(), key.getCrtCoefficient()});
    }

    byte[] rsaData = Asn1Util.encode((Asn1Value)keyInfoBytes);
    return rsaData;
  }

  @Override
  Object extractKeyParameters(Object keyToEncrypt)
  {
    // The modulus bit length, for example 2048 for a 2048-bit key, is what is stored as the key
    // parameters.
    return Integer.valueOf(((RSAPrivateKey)keyToEncrypt).getModulus().bitLength());
  }
}
