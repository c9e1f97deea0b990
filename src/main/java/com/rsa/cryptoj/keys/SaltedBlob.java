package com.rsa.cryptoj.keys;

import com.rsa.crypto.InvalidKeyException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The PEM form of SSLC (SSLeay) RSA private keys: a Base64 body between BEGIN and END lines, and
 * for an encrypted key the "Proc-Type: 4,ENCRYPTED" and "DEK-Info: cipher,hex" header lines,
 * whose hex value is the salt of the password-based cipher. The body holds the PKCS #1
 * RSAPrivateKey, which the library reads and writes inside a PKCS #8 PrivateKeyInfo.
 */
public final class SaltedBlob
{
  private static final String BEGIN = "-----BEGIN RSA PRIVATE KEY-----";
  private static final String END = "-----END RSA PRIVATE KEY-----";
  private static final String ENCRYPTED = "Proc-Type: 4,ENCRYPTED";
  private static final String DEK_INFO = "DEK-Info:";

  /** The SSLeay cipher names and the library's password-based cipher names. */
  private static final String[][] CIPHERS =
  {
    { "DES-CBC", "PBE/MD5/DES/CBC/SSLCPBE-1" },
    { "DES-EDE3-CBC", "PBE/MD5/3DES_EDE/CBC/SSLCPBE-1" },
    { "RC2-CBC", "PBE/MD5/RC2/CBC/SSLCPBE-1" },
  };

  private SaltedBlob()
  {
  }

  /**
   * Whether the PEM text carries the header of an encrypted key.
   */
  public static boolean isSalted(byte[] pem)
  {
    return text(pem).indexOf(ENCRYPTED) != -1;
  }

  /**
   * The Base64 body of the PEM text; the cipher name goes to alg[0] and the salt to salt, as
   * extractSalt gives them.
   */
  public static byte[] splitHeader(byte[] pem, String[] alg, byte[] salt)
  {
    alg[0] = extractSalt(pem, salt);
    return unwrap(pem);
  }

  /**
   * The Base64 body of the PEM text: the lines between BEGIN and END without the header lines.
   */
  public static byte[] unwrap(byte[] pem)
  {
    String text = text(pem);
    int begin = text.indexOf(BEGIN);
    int end = text.indexOf(END);
    if (begin == -1 || end < begin)
    {
      throw new InvalidKeyException("Not an RSA private key in PEM form.");
    }
    StringBuilder body = new StringBuilder();
    for (String line : text.substring(begin + BEGIN.length(), end).split("\r?\n|\r"))
    {
      if (line.indexOf(':') == -1)
      {
        body.append(line.trim());
      }
    }
    return body.toString().getBytes(StandardCharsets.US_ASCII);
  }

  /**
   * The bytes of a Base64 body, without its padding.
   */
  public static byte[] stripPadding(byte[] base64)
  {
    try
    {
      return Base64.getMimeDecoder().decode(base64);
    }
    catch (IllegalArgumentException e)
    {
      throw new InvalidKeyException("Invalid Base64 data: " + e.getMessage());
    }
  }

  /**
   * Reads the DEK-Info header ("cipher,hex"): the first salt.length bytes of the hex value go to
   * salt, and the library's name of the cipher is returned.
   */
  public static String extractSalt(byte[] data, byte[] salt)
  {
    String text = text(data);
    int start = text.indexOf(DEK_INFO);
    String info = (start == -1 ? text : text.substring(start + DEK_INFO.length())).trim();
    int lineEnd = info.indexOf('\n');
    if (lineEnd != -1)
    {
      info = info.substring(0, lineEnd).trim();
    }
    int comma = info.indexOf(',');
    if (comma == -1)
    {
      throw new InvalidKeyException("No DEK-Info in the data.");
    }
    String hex = info.substring(comma + 1).trim();
    if (hex.length() < 2 * salt.length)
    {
      throw new InvalidKeyException("The DEK-Info salt is too short.");
    }
    for (int i = 0; i < salt.length; i++)
    {
      salt[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    String cipher = info.substring(0, comma).trim();
    for (int i = 0; i < CIPHERS.length; i++)
    {
      if (CIPHERS[i][0].equalsIgnoreCase(cipher))
      {
        return CIPHERS[i][1];
      }
    }
    throw new InvalidKeyException("Unsupported PEM cipher: " + cipher);
  }

  /**
   * The DER encoding at the start of the data, without what follows it (the padding left by a
   * decryption).
   */
  public static byte[] unpad(byte[] data)
  {
    if (data.length < 2 || data[0] != 0x30)
    {
      throw new InvalidKeyException("Invalid key encoding.");
    }
    int length = data[1] & 0xff;
    int header = 2;
    if (length > 0x80)
    {
      int count = length & 0x7f;
      length = ByteUtil.readInt(data, 2, count);
      header += count;
    }
    if (header + length > data.length)
    {
      throw new InvalidKeyException("Invalid key encoding.");
    }
    return ByteUtil.copy(data, 0, header + length);
  }

  /**
   * The PKCS #1 RSAPrivateKey inside a PKCS #8 PrivateKeyInfo.
   */
  public static byte[] addEnvelope(byte[] privateKeyInfo)
  {
    try
    {
      return ((Asn1OctetString) Asn1Util.decode("PrivateKeyInfo", privateKeyInfo, 0).withName("privateKey")).getBytes();
    }
    catch (RuntimeException e)
    {
      throw new InvalidKeyException("Could not read the private key: " + e.getMessage());
    }
  }

  /**
   * The PKCS #8 PrivateKeyInfo of a PKCS #1 RSAPrivateKey.
   */
  public static byte[] removeEnvelope(byte[] rsaPrivateKey)
  {
    return KeyCodec.encodeKeyDer("RSA", null, unpad(rsaPrivateKey), false);
  }

  /**
   * The Base64 text of the data, in lines of 64 characters.
   */
  public static byte[] encodeBase64(byte[] data)
  {
    return Base64.getMimeEncoder(64, new byte[] { '\n' }).encode(data);
  }

  /**
   * The PEM text of a Base64 body. Only "CLEAR", a key that is not encrypted, is written.
   */
  public static byte[] applyCipher(byte[] base64, String cipher, byte[] salt)
  {
    if (!"CLEAR".equals(cipher))
    {
      throw new InvalidKeyException("Unsupported PEM cipher: " + cipher);
    }
    String pem = BEGIN + "\n" + new String(base64, StandardCharsets.US_ASCII) + "\n" + END + "\n";
    return pem.getBytes(StandardCharsets.US_ASCII);
  }

  private static String text(byte[] data)
  {
    return new String(data, StandardCharsets.ISO_8859_1);
  }
}
