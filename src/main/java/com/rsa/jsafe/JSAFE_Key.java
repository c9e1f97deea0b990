package com.rsa.jsafe;

/**
 * A key whose data can be read and set in several formats.
 */
@Deprecated
public interface JSAFE_Key {
  /**
   * Format name for the key token form of a key, for use with {@link #setKeyData(String, byte[][])} and
   * {@link #getKeyData(String)}.
   *
   * @see #setKeyData
   * @see #getKeyData
   */
  public static final String FORMAT_KEY_TOKEN = "KeyToken";

  /**
   * Clears sensitive data from this object.
   */
  @Deprecated
  void clearSensitiveData();

  /**
   * Deletes this key.
   */
  @Deprecated
  void delete();

  /**
   * Returns the algorithm name associated with the key.
   *
   * @return a string of the algorithm name
   */
  @Deprecated
  String getAlgorithm();

  /**
   * Returns the device of this key.
   *
   * @return a string of the device name
   */
  @Deprecated
  String getDevice();

  /**
   * Returns the raw encodings of this key.
   *
   * @return an array of byte arrays for the different byte encodings
   *
   * @see #getKeyData(String)
   */
  @Deprecated
  byte[][] getKeyData();

  /**
   * Returns the key in the requested format.
   *
   * @param aFormat the name of the format of the key to return
   * @return an array of byte arrays for the different encodings
   * @exception JSAFE_UnimplementedException if the key cannot be returned in the given format
   *
   * @see #setKeyData(String, byte[][])
   * @see #FORMAT_KEY_TOKEN
   */
  @Deprecated
  byte[][] getKeyData(String aFormat) throws JSAFE_UnimplementedException;

  /**
   * Returns the format to use when wrapping or unwrapping this key.
   *
   * @param privateKey true to get private key format, false to get public key format.
   *
   * @return the format of the key
   */
  @Deprecated
  String getKeyWrappingFormat(boolean privateKey);

  /**
   * Returns the maximum acceptable key length.
   *
   * @return the maximum key length
   */
  @Deprecated
  int getMaximumKeyLength();

  /**
   * Returns the minimum acceptable key length.
   *
   * @return the minimum key length
   */
  @Deprecated
  int getMinimumKeyLength();

  /**
   * Returns the formats that <code>getKeyData</code> can return.
   *
   * @return the supported <code>getKeyData</code> formats
   *
   * @see #getKeyData(String)
   */
  @Deprecated
  String[] getSupportedGetFormats();

  /**
   * Returns the formats that <code>setKeyData</code> can accept.
   *
   * @return the supported <code>setKeyData</code> formats
   *
   * @see #setKeyData(String, byte[][])
   */
  @Deprecated
  String[] getSupportedSetFormats();

  /**
   * Sets the raw encodings of this key.
   *
   * @param aInputData array of byte arrays for the different encodings that this method accepts
   * @exception JSAFE_InvalidKeyException if the key is invalid.
   *
   * @see #getKeyData(String)
   */
  @Deprecated
  void setKeyData(byte[][] aInputData) throws JSAFE_InvalidKeyException;

  /**
   * Sets the key data in the given format.
   *
   * @param aFormat the name of the format of the given key data, such as {@link #FORMAT_KEY_TOKEN}
   * @param aInputData encoded key
   * @throws JSAFE_InvalidKeyException   If the key encoding is invalid.
   * @throws JSAFE_UnimplementedException If the given format is not supported.
   * @see #getKeyData(String)
   */
  @Deprecated
  void setKeyData(String aFormat, byte[][] aInputData) throws JSAFE_InvalidKeyException, JSAFE_UnimplementedException;

}
