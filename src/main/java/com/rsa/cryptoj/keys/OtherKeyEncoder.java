/*
 * Stores a private key as the value inside its PKCS#8 privateKey field, plus the key's algorithm
 * parameters, built into OtherPrivateKeyAttributes. By default that value is parsed as an INTEGER.
 * Subclasses change how the parameters and the inner key value are read.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.provider.SensitiveData;

import java.security.Key;

class OtherKeyEncoder extends PrivateKeyEncoder
{
  /**
   * Hook that returns the parameters unchanged; DsaKeyEncoder converts them to DomainParameters.
   */
  Asn1Value normalizeAttributes(Asn1Value keyParamsAndOps) {
    return keyParamsAndOps;
  }

  @Override
  Asn1Value buildKeyAttributes(Asn1Value encryptedKeyEnvelope, Object keyParams) {
    // The parameters go first, with the operations field left empty.
    Asn1Value paramsAndOps = Asn1Util.build("ParamsAndOps", new Object[]{(Asn1Value)keyParams, null});
    Asn1Value keyAttributes = Asn1Util.build(getAttributeName(), new Object[]{encryptedKeyEnvelope, paramsAndOps});

    return keyAttributes;
  }

  Object parseKeyBytes(byte[] keyData) {
    return Asn1Util.parse(IntegerType.INSTANCE, keyData);
  }

  @Override
  String getAttributeName() {
    return "OtherPrivateKeyAttributes";
  }

  @Override
  byte[] encodeKeyBytes(Object keyToEncrypt)
  {
    byte[] keyBytes = ((Key)keyToEncrypt).getEncoded();
    byte[] privateKeyBytes = null;
    try {
      Asn1Value privateKeyInfo = Asn1Util.parse("PrivateKeyInfo", keyBytes);
      // Element 2 of PrivateKeyInfo is the privateKey OCTET STRING.
      Asn1Value privateKey = privateKeyInfo.elementAt(2);
      privateKeyBytes = ((Asn1OctetString)privateKey).getValue();
      return Asn1Util.encode(Asn1Util.build("PrivateKeyObject", parseKeyBytes(privateKeyBytes)));
    }
    finally
    {
      // Both the raw encoding and the extracted key bytes are wiped, even when parsing fails.
      SensitiveData.clear(privateKeyBytes);
      SensitiveData.clear(keyBytes);
    }
  }

  @Override
  Object extractKeyParameters(Object keyInfoBytes)
  {
    Asn1Value keyInfo = Asn1Util.parse("PrivateKeyInfo", ((Key)keyInfoBytes).getEncoded());
    // Takes the parameters (element 1) of the AlgorithmIdentifier (element 1) of PrivateKeyInfo.
    keyInfo = keyInfo.elementAt(1).elementAt(1);
    return normalizeAttributes(keyInfo);
  }
}
