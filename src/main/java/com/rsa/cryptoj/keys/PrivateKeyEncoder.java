/*
 * Chooses an encoder by algorithm name and turns a private key into stored attributes whose key
 * part is a password-encrypted CMS EnvelopedData. encodeKey reads the key's parameters, serializes
 * the key with the subclass's encodeKeyBytes and encrypts the result with encryptEnvelope. The
 * subclass then builds the attribute sequence, which is tagged [1]. encryptKeyAttributes applies
 * the same encryption to attributes whose key is still in plain form. Encryption derives the key
 * from the password with PBKDF2 using SHA-256 and uses 256-bit AES in CBC mode.
 */
package com.rsa.cryptoj.keys;

import support.text.format.util.MessageUtils;

import com.rsa.jsafe.cms.ContentType;
import com.rsa.jsafe.cms.ParameterFactory;
import com.rsa.jsafe.cms.RecipientInfo;
import com.rsa.jsafe.provider.SensitiveData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public abstract class PrivateKeyEncoder
{
  static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
  static final String kdfAlgorithm = "PBKDF2WithSHA256";
  static final int keyBits = 256;
  private static final PrivateKeyEncoder rsaEncoder2 = new RsaKeyEncoder();
  private static final PrivateKeyEncoder dhEncoder = new OtherKeyEncoder();
  private static final PrivateKeyEncoder dsaEncoder = new DsaKeyEncoder();
  private static final PrivateKeyEncoder ecEncoder = new EcKeyEncoder();

  /**
   * Names are matched ignoring case; unknown names, null included, throw NoSuchAlgorithmException.
   */
  static PrivateKeyEncoder forAlgorithm(String algorithm) throws NoSuchAlgorithmException
  {
    if ("dsa".equalsIgnoreCase(algorithm)) {
      return dsaEncoder;
    }
    if (("dh".equalsIgnoreCase(algorithm)) || ("diffiehellman".equalsIgnoreCase(algorithm))) {
      return dhEncoder;
    }
    if ("rsa".equalsIgnoreCase(algorithm)) {
      return rsaEncoder2;
    }
    if ("ec".equalsIgnoreCase(algorithm)) {
      return ecEncoder;
    }
    String message = MessageUtils.concat("Unknown/unsupported algorithm name, ", algorithm);
    throw new NoSuchAlgorithmException(message);
  }

  Asn1Value encodeKey(Object keyToEncrypt, char[] keyEncryptionPassword, SecurityContext protector)
    throws IOException
  {
    // Anything that is not a Key yields null.
    Asn1Value keyAttributes = null;
    if ((keyToEncrypt instanceof Key))
    {
      Object keyParams = extractKeyParameters((Key)keyToEncrypt);

      // encryptEnvelope wipes the serialized key bytes once they are written.
      Asn1Value encryptedKeyEnvelope = encryptEnvelope(encodeKeyBytes(keyToEncrypt), keyEncryptionPassword, protector);

      keyAttributes = buildKeyAttributes(encryptedKeyEnvelope, keyParams);

      keyAttributes = keyAttributes.withTag(Asn1Util.tagOf(1));
    }
    return keyAttributes;
  }

  Asn1Value encryptKeyAttributes(Asn1Value keyAttributes, char[] keyEncryptionPassword, SecurityContext protector)
    throws IOException
  {
    Asn1Value result = null;

    // Expects the attributes as an AnyValue and decodes them with this encoder's attribute type.
    keyAttributes = Asn1Util.decode(getAttributeName(), ((AnyValue)keyAttributes).getEncoded());
    if (keyAttributes.elementAt(0).getTagValue().getImplicitTag() == Asn1Util.tagOf(2))
    {
      // Already encrypted
      result = keyAttributes;
    }
    else if (keyAttributes.elementAt(0).getTagValue().getExplicitTag() == Asn1Util.tagOf(0))
    {
      List fields = new ArrayList();
      byte[] keyBytes = null;

      keyBytes = ((AnyValue)keyAttributes.elementAt(0)).getEncoded();
      Asn1Value envelope = encryptEnvelope(keyBytes, keyEncryptionPassword, protector);
      fields.add(envelope);
      for (int x = 1; x < keyAttributes.size(); x++) {
        fields.add(keyAttributes.elementAt(x));
      }
      result = Asn1Util.build(getAttributeName(), fields);
    }
    return result;
  }

  abstract Asn1Value buildKeyAttributes(Asn1Value encryptedKeyEnvelope, Object keyParams);

  abstract String getAttributeName();

  abstract byte[] encodeKeyBytes(Object key);

  abstract Object extractKeyParameters(Object key);

  Asn1Value encryptEnvelope(byte[] keyBytes, char[] encryptionPassword, SecurityContext protector) throws IOException {
    Asn1Value result = null;
    OutputStream sos = null;
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // A single password recipient using the PBKDF2 constant and the default iteration count.
      RecipientInfo[] recipients = { new PasswordRecipientInfoImpl(encryptionPassword, kdfAlgorithm, PasswordRecipientInfoImpl.DEFAULT_ITERATIONS) };
      EnvelopedParameters parameters = (EnvelopedParameters)ParameterFactory.newEnvelopedDataParameters(
        recipients, 
        "AES/CBC/PKCS5Padding", 
        keyBits, 
        null, 
        null, 
        null);
      // sos must be closed before toByteArray, so that the whole envelope has been written into
      // bos.
      sos = new EnvelopedDataEncoder(bos, null, parameters, protector).getContentOutputStream(ContentType.DATA);

      sos.write(keyBytes);
      sos.close();
      byte[] encryptedBytes = bos.toByteArray();
      // Retag the envelope as context-specific constructed [2]
      encryptedBytes[0] = -94;
      result = new AnyValue(encryptedBytes);
    } finally {
      if (sos != null) {
        try {
          // Covers failures before the normal close; any error from this second close is ignored.
          sos.close(); } catch (IOException ignore) {
        }
      }
      // The caller's key array is wiped here in every case, so it must not be used after this
      // call.
      SensitiveData.clear(keyBytes);
    }
    return result;
  }
}
