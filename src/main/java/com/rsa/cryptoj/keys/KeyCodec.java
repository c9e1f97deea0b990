/*
 * Converts asymmetric keys (DSA, RSA, DH, X9.42 DH and EC) between DER/BER byte encodings and key
 * objects. Decoding starts by reading the algorithm name with AlgorithmID. It then parses the
 * outer structure into containers and branches on that name to a helper that pulls out the raw
 * component bytes. Any domain parameters from DomainParamsCodec are put first, and the combined
 * arrays go to KeyBuilder2. Encoding runs the other way: key accessors give octet strings, which
 * are DER-encoded and wrapped by encodeSubjectPublicKey (public keys) or encodePrivateKeyDer
 * (private keys). Every member is static and no state is shared, but each container array must
 * list containers in document order, with a SequenceContainer opening a level and an EndContainer
 * closing it.
 */
package com.rsa.cryptoj.keys;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.AlgorithmID;
import com.rsa.asn1.BitStringContainer;
import com.rsa.asn1.CompositeContainer;
import com.rsa.asn1.EncodedContainer;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.IntegerContainer;
import com.rsa.asn1.OIDContainer;
import com.rsa.asn1.OctetStringContainer;
import com.rsa.asn1.OfContainer;
import com.rsa.asn1.SequenceContainer;
import com.rsa.crypto.BigNum;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.DHPrivateKey;
import com.rsa.crypto.DHPublicKey;
import com.rsa.crypto.DSAPrivateKey;
import com.rsa.crypto.DSAPublicKey;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.RSAPublicKey;

/**
 * Has only static members, and being abstract it cannot be instantiated.
 */
public abstract class KeyCodec
{
  /**
   * Parses a SubjectPublicKeyInfo-shaped structure, SEQUENCE { SEQUENCE { OID, params }, BIT
   * STRING }, filling the caller's containers in place. A decode failure is rethrown as
   * InvalidAlgorithmParameterException, and the result is whatever ASN1.berDecode returns.
   */
  public static int decodeKeyBer(byte[] data, int dataOffset, OIDContainer oidContainer, EncodedContainer encodedContainer, BitStringContainer keyContainer)
  {
    SequenceContainer sequence2 = new SequenceContainer(0);
    SequenceContainer sequence1 = new SequenceContainer(0);
    EndContainer endContainer = new EndContainer();

    // Reassigning a parameter changes only the local reference, so for any container passed as
    // null the caller gets nothing back from that field.
    oidContainer = oidContainer == null ? new OIDContainer(0, 4) : oidContainer;
    encodedContainer = encodedContainer == null ? new EncodedContainer(130816) : encodedContainer;
    keyContainer = keyContainer == null ? new BitStringContainer(0) : keyContainer;

    // The order mirrors the nesting: sequence2 opens the outer level and sequence1 the inner one,
    // and the first endContainer closes the inner level after the params. The same EndContainer
    // instance then closes the outer level after the key bits.
    ASN1Container[] containers = { sequence2, sequence1, oidContainer, encodedContainer, endContainer, keyContainer, endContainer };

    try {
      return ASN1.berDecode(data, dataOffset, containers);
    } catch (ASN_Exception e) {
      throw new InvalidAlgorithmParameterException("Could not decode key from BER. (" + e + " )");
    }
  }

  /**
   * Parses the private-key-info layout: SEQUENCE { version INTEGER, SEQUENCE { OID, params },
   * OCTET STRING key, attributes }. The version container is local, so its value is parsed but
   * never returned.
   */
  public static int decodeKeyBerWithOf(byte[] data, int dataOffset, OIDContainer oidContainer, EncodedContainer encodedContainer, OctetStringContainer keyContainer, OfContainer attributesContainer)
  {
    SequenceContainer sequence2 = new SequenceContainer(0);
    SequenceContainer sequence1 = new SequenceContainer(0);
    EndContainer endContainer = new EndContainer();
    IntegerContainer verNumContainer = new IntegerContainer(0);

    oidContainer = oidContainer == null ? new OIDContainer(0, 3) : oidContainer;
    encodedContainer = encodedContainer == null ? new EncodedContainer(130816) : encodedContainer;
    keyContainer = keyContainer == null ? new OctetStringContainer(0) : keyContainer;
    // When no attributes container is given, a default one is built whose elements are plain
    // EncodedContainers, so attributes are read over but not interpreted.
    attributesContainer = attributesContainer == null ? new OfContainer(8454144, 12544, new EncodedContainer(12288)) : attributesContainer;

    ASN1Container[] containers = { sequence2, verNumContainer, sequence1, oidContainer, encodedContainer, endContainer, keyContainer, attributesContainer, endContainer };

    try {
      return ASN1.berDecode(data, dataOffset, containers);
    } catch (ASN_Exception e) {
      throw new InvalidAlgorithmParameterException("Could not decode key from BER. (" + e + " )");
    }
  }

  /**
   * Parses the inner SEQUENCE { INTEGER, OCTET STRING, params, public key BIT STRING } found
   * inside an EC private key, returning only the OCTET STRING through keyContainer. The params and
   * public key containers are local and dropped. Failure is thrown as
   * InvalidAlgorithmParameterException, which the EC branch of decodePrivateKey catches to fall
   * back to the raw octets.
   */
  private static int decodeKeyBerOctets(byte[] data, int dataOffset, OctetStringContainer keyContainer)
  {
    SequenceContainer sequenceContainer = new SequenceContainer(0);
    IntegerContainer verNumContainer = new IntegerContainer(0);
    EndContainer endContainer = new EndContainer();
    EncodedContainer paramsContainer = new EncodedContainer(8462336);
    BitStringContainer publicKeyContainer = new BitStringContainer(10551297);

    ASN1Container[] containers = { sequenceContainer, verNumContainer, keyContainer, paramsContainer, publicKeyContainer, endContainer };
    try
    {
      return ASN1.berDecode(data, dataOffset, containers);
    } catch (ASN_Exception e) {
      throw new InvalidAlgorithmParameterException("Could not decode key from BER. (" + e + ")");
    }
  }

  /**
   * Builds a SEQUENCE of three INTEGER containers. With null data the integers stay empty and
   * serve as a decode template, which is how decodeMultiPrimeInfo calls it. With data, the index
   * steps by index2Incr after each read and drops by one after the second read; for example,
   * prime3Index 0 and index2Incr 2 read data[0], then data[2] (index becomes 4, then 3), then
   * data[3].
   */
  private static CompositeContainer buildMultiPrimeContainer(byte[][] data, int prime3Index, int index2Incr) throws ASN_Exception
  {
    SequenceContainer sequenceContainer = new SequenceContainer(0, true, 0);
    EndContainer endContainer = new EndContainer();

    IntegerContainer[] primeContainers = new IntegerContainer[3];
    for (int i = 0; i < primeContainers.length; i++) {
      primeContainers[i] = new IntegerContainer(0, true, 0, null, 0, 0, true);
      if (data != null)
      {
        primeContainers[i].addData(data[prime3Index], 0, data[prime3Index].length, true, true);
        prime3Index += index2Incr;
        if (i == 1)
          prime3Index--;
      }
    }
    ASN1Container[] multiPrimeContainers = { sequenceContainer, primeContainers[0], primeContainers[1], primeContainers[2], endContainer };

    return new CompositeContainer(multiPrimeContainers);
  }

  /**
   * Decodes a SEQUENCE OF three-integer triples and regroups them into three blocks of primeCount
   * entries each: first entries, then second entries, then third entries. With primeCount 2 the
   * result has length 6, triple 0 fills slots 0, 2 and 4, and triple 1 fills slots 1, 3 and 5.
   */
  private static IntegerContainer[] decodeMultiPrimeInfo(byte[] primeData, int primeDataOffset)
  {
    try
    {
      ASN1Container testContainer = buildMultiPrimeContainer(null, 0, 0);
      // The composite from buildMultiPrimeContainer gives the element layout the OfContainer
      // expects for each member of the SEQUENCE OF.
      OfContainer multiPrimeOfContainer = new OfContainer(0, true, 0, 12288, testContainer);

      ASN1Container[] multiPrimeContainer = { multiPrimeOfContainer };
      ASN1.berDecode(primeData, primeDataOffset, multiPrimeContainer);

      int primeCount = multiPrimeOfContainer.getContainerCount();
      IntegerContainer[] primeContainers = new IntegerContainer[3 * primeCount];

      boolean error = false;
      // The loop stops at the first bad element because of the error flag, and the method then
      // throws instead of returning a partly filled array.
      for (int i = 0; !error && (i < primeCount); i++) {
        int i2 = i + primeCount;
        int i3 = i2 + primeCount;
        try
        {
          CompositeContainer comp = (CompositeContainer)multiPrimeOfContainer.containerAt(i);
          ASN1Container[] compContainers = comp.getContainers();
          // Five containers match the template: the opening sequence, three integers and the end
          // marker, so indexes 1 to 3 hold the integers.
          if (compContainers.length == 5) {
            primeContainers[i] = ((IntegerContainer)compContainers[1]);
            primeContainers[i2] = ((IntegerContainer)compContainers[2]);
            primeContainers[i3] = ((IntegerContainer)compContainers[3]);
          }
          else
          {
            error = true;
          }
        }
        catch (ClassCastException e)
        {
          error = true;
        } catch (ASN_Exception e2) {
          error = true;
        }
      }
      if (error) {
        throw new InvalidAlgorithmParameterException("MultiPrime BER encoding contained unexpected data.");
      }
      return primeContainers;
    }
    catch (ASN_Exception e) {
      throw new InvalidAlgorithmParameterException("MultiPrime BER encoding contained unexpected data.");
    }
  }

  /**
   * Decodes a private-key-info encoding into a PrivateKey. The algorithm name is read first, the
   * whole structure is parsed, and the key octets go to the helper for that algorithm. A name
   * matching no branch leaves keyComponentData null and domainParams null, and both are passed on
   * to KeyBuilder2 as they are.
   */
  public static PrivateKey decodePrivateKey(byte[] data, int dataOffset, CryptoModule cryptoModule)
  {
    try
    {
      String algId = null;
      EncodedContainer paramsContainer = new EncodedContainer(130816);
      OctetStringContainer octetStringContainer = new OctetStringContainer(0);
      // Left null so decodeKeyBerWithOf supplies its own attributes container; attributes are
      // therefore not returned.
      OfContainer attributeContainer = null;
      // Unlike decodePublicKey, no params container is passed here; the parameters are collected
      // by the full parse on the next line.
      algId = AlgorithmID.berDecodeAlgID(data, dataOffset, 3, null);
      decodeKeyBerWithOf(data, dataOffset, null, paramsContainer, octetStringContainer, attributeContainer);

      // Besides rejecting an empty key, this check ensures the helpers below, such as
      // decodeIntegerValue, which reads the first content byte, have at least one byte to look at.
      if (octetStringContainer.dataLen == 0) {
        throw new InvalidAlgorithmParameterException("Invalid Key");
      }
      byte[][] keyComponentData = null;
      byte[][] domainParams = null;
      if (algId.equals("DSA")) {
        keyComponentData = decodeIntegerValue(octetStringContainer);
        domainParams = DomainParamsCodec.decodeDsaParams(paramsContainer.data, paramsContainer.dataOffset, false);
      }
      else if (algId.contains("RSA")) {
        keyComponentData = decodeRsaPrivateKeyParts(octetStringContainer);
      }
      else if (algId.equals("DH")) {
        keyComponentData = decodeDhPrivateValue(octetStringContainer);
        domainParams = DomainParamsCodec.decodeDhParams(paramsContainer.data, paramsContainer.dataOffset, false);
      }
      else if (algId.equals("X942DH")) {
        keyComponentData = decodeDhPrivateValue(octetStringContainer);
        domainParams = DomainParamsCodec.decodeX942DhParams(paramsContainer.data, paramsContainer.dataOffset, false);
      }
      else if (algId.equals("EC")) {
        // The EC private value is first treated as a nested SEQUENCE, the form
        // encodeEcPrivateKeyDer writes. If that parse throws, the whole octet string is taken as
        // the raw value.
        try {
          OctetStringContainer tempKeyContainer = new OctetStringContainer(0);
          decodeKeyBerOctets(octetStringContainer.data, octetStringContainer.dataOffset, tempKeyContainer);
          keyComponentData = decodeOctetValue(tempKeyContainer);
        } catch (InvalidAlgorithmParameterException e) {
          keyComponentData = decodeOctetValue(octetStringContainer);
        }
        domainParams = DomainParamsCodec.decodeECParams(paramsContainer.data, paramsContainer.dataOffset);
      }

      // Domain parameter arrays come first and key components after them. For DSA, KeyBuilder2
      // receives the arrays from decodeDsaParams followed by the single private value.
      if (domainParams != null) {
        keyComponentData = ByteUtil.concat(domainParams, keyComponentData);
      }

      return KeyBuilder2.buildPrivateKey(algId, keyComponentData, cryptoModule);
    } catch (ASN_Exception e) {
      throw new InvalidAlgorithmParameterException("Could not decode BER(" + e + ")");
    }
  }

  /**
   * Decodes a SubjectPublicKeyInfo encoding into a PublicKey. Domain parameters are optional here
   * and are decoded only when the params field was present. Key parts are put after them, as in
   * decodePrivateKey.
   */
  public static PublicKey decodePublicKey(byte[] data, int dataOffset, CryptoModule cryptoModule)
  {
    EncodedContainer paramsContainer;
    String algId;
    BitStringContainer bitStringContainer;
    try
    {
      paramsContainer = new EncodedContainer(130816);
      // The same paramsContainer is handed to both the algorithm reader and decodeKeyBer, so the
      // later parse is what leaves it filled.
      algId = AlgorithmID.berDecodeAlgID(data, dataOffset, 4, paramsContainer);
      bitStringContainer = new BitStringContainer(0);
      decodeKeyBer(data, dataOffset, null, paramsContainer, bitStringContainer);
    } catch (ASN_Exception e) {
      throw new InvalidAlgorithmParameterException("Could not decode BER(" + e + ")");
    }

    if (bitStringContainer.dataLen == 0) {
      throw new InvalidAlgorithmParameterException("Invalid Key");
    }
    byte[][] keyComponentData = null;
    byte[][] domainParams = null;
    if (algId.equals("DSA")) {
      keyComponentData = decodeDsaPublicKeyValue(bitStringContainer);
      if (paramsContainer.dataPresent) {
        domainParams = DomainParamsCodec.decodeDsaParams(paramsContainer.data, paramsContainer.dataOffset, false);
      }
    }
    else if (algId.contains("RSA")) {
      keyComponentData = decodeRsaPublicKeyParts(bitStringContainer);
    }
    else if (algId.equals("DH")) {
      keyComponentData = decodeDhPublicValue(bitStringContainer);
      if (paramsContainer.dataPresent) {
        domainParams = DomainParamsCodec.decodeDhParams(paramsContainer.data, paramsContainer.dataOffset, false);
      }
    }
    else if (algId.equals("X942DH")) {
      keyComponentData = decodeDhPublicValue(bitStringContainer);
      if (paramsContainer.dataPresent) {
        domainParams = DomainParamsCodec.decodeX942DhParams(paramsContainer.data, paramsContainer.dataOffset, false);
      }
    }
    else if (algId.equals("EC")) {
      // The EC public key is kept as the raw bit string bytes, with no INTEGER unwrapping, because
      // decodeDsaPublicValue only copies the content.
      keyComponentData = decodeDsaPublicValue(bitStringContainer);
      if (paramsContainer.dataPresent) {
        domainParams = DomainParamsCodec.decodeECParams(paramsContainer.data, paramsContainer.dataOffset);
      }
    }

    if (domainParams != null) {
      keyComponentData = ByteUtil.concat(domainParams, keyComponentData);
    }

    return KeyBuilder2.buildPublicKey(algId, keyComponentData, cryptoModule);
  }

  /**
   * Returns the algorithm name, choosing the OID flag for an encoding with or without parameters.
   * Unlike the decode methods, any ASN_Exception is swallowed and an empty string is returned, so
   * callers must test the result instead of catching.
   */
  public static String readAlgorithmId(byte[] data, int dataOffset, boolean withParams)
  {
    try {
      if (withParams) {
        return AlgorithmID.berDecodeAlgID(data, dataOffset, 4, null);
      }
      return AlgorithmID.berDecodeAlgID(data, dataOffset, 3, null);
    } catch (ASN_Exception e) {
    }
    return "";
  }

  /**
   * Copies the octet string content into a one-element array with no further parsing.
   */
  private static byte[][] decodeOctetValue(OctetStringContainer octets)
  {
    byte[][] params = new byte[1][];
    params[0] = ByteUtil.copy(octets.data, octets.dataOffset, octets.dataLen);
    return params;
  }

  /**
   * Accepts either a bare INTEGER or an INTEGER wrapped in a SEQUENCE, and returns the INTEGER's
   * content bytes as a one-element array.
   */
  private static byte[][] decodeIntegerValue(OctetStringContainer octets)
  {
    SequenceContainer sequenceContainer = new SequenceContainer(0);
    EndContainer endContainer = new EndContainer();
    IntegerContainer keyContainer = new IntegerContainer(0);

    // a leading INTEGER tag (2) means the value is not wrapped in a SEQUENCE
    ASN1Container[] containers = { keyContainer };
    if (octets.data[octets.dataOffset] != 2) {
      containers = new ASN1Container[] { sequenceContainer, keyContainer, endContainer };
    }
    try
    {
      ASN1.berDecode(octets.data, octets.dataOffset, containers);
    } catch (ASN_Exception e) {
      throw new InvalidAlgorithmParameterException("Could not decode Key from BER (" + e + ")");
    }
    byte[][] params = new byte[1][];
    params[0] = ByteUtil.copy(keyContainer.data, keyContainer.dataOffset, keyContainer.dataLen);
    return params;
  }

  /**
   * Parses a SEQUENCE of nine INTEGERs and an optional multi-prime field. The INTEGERs are index 0
   * (skipped), modulus, public exponent, private exponent, two primes, two prime exponents and a
   * coefficient. Without the optional field the result has 8 entries; with it, the layout is
   * [modulus, public exponent, private exponent, count], then all primes, all exponents and all
   * coefficients.
   */
  private static byte[][] decodeRsaPrivateKeyParts(OctetStringContainer octetStringContainer)
  {
    IntegerContainer[] intContainers = new IntegerContainer[9];
    int numIntContainers = intContainers.length;
    EncodedContainer mpContainer;
    try
    {
      for (int i = 0; i < numIntContainers; i++) {
        intContainers[i] = new IntegerContainer(0, true, 0, null, 0, 0, true);
      }
      // The multi-prime field is optional, so the parse succeeds without it and dataPresent tells
      // which result layout to build.
      mpContainer = new EncodedContainer(77824, false, 0, null, 0, 0);
      SequenceContainer sequenceContainer = new SequenceContainer(0, true, 0);
      EndContainer endContainer = new EndContainer();

      ASN1Container[] containers = { sequenceContainer, intContainers[0], intContainers[1], intContainers[2], intContainers[3], intContainers[4], intContainers[5], intContainers[6], intContainers[7], intContainers[8], mpContainer, endContainer };

      ASN1.berDecode(octetStringContainer.data, octetStringContainer.dataOffset, containers);
    } catch (ASN_Exception e) {
      throw new InvalidAlgorithmParameterException("Could not decode RSA Private Key from BER: (" + e + ")");
    }

    if (mpContainer.dataPresent) {
      IntegerContainer[] primeContainers = decodeMultiPrimeInfo(mpContainer.data, mpContainer.dataOffset);
      // Each extra prime adds one triple, so one triple (length 3) gives 3 primes in total; the
      // arrays then hold 3 primes, 3 exponents and 2 coefficients, 12 entries including the four
      // leading values.
      int numPrimesPlusTwo = primeContainers.length / 3 + 2;
      byte[] modulus = ByteUtil.copy(intContainers[1].data, intContainers[1].dataOffset, intContainers[1].dataLen);
      byte[] pubExponent = ByteUtil.copy(intContainers[2].data, intContainers[2].dataOffset, intContainers[2].dataLen);
      byte[] privExponent = ByteUtil.copy(intContainers[3].data, intContainers[3].dataOffset, intContainers[3].dataLen);
      // The prime count is stored as its own byte array so it can travel in the same byte[][] as
      // the key material.
      byte[] primeCount = ByteUtil.intToBytes(numPrimesPlusTwo);
      byte[][] primes = new byte[numPrimesPlusTwo][];

      primes[0] = ByteUtil.copy(intContainers[4].data, intContainers[4].dataOffset, intContainers[4].dataLen);
      primes[1] = ByteUtil.copy(intContainers[5].data, intContainers[5].dataOffset, intContainers[5].dataLen);

      byte[][] primeExponents = new byte[numPrimesPlusTwo][];

      primeExponents[0] = ByteUtil.copy(intContainers[6].data, intContainers[6].dataOffset, intContainers[6].dataLen);

      primeExponents[1] = ByteUtil.copy(intContainers[7].data, intContainers[7].dataOffset, intContainers[7].dataLen);

      // A two-prime key has one coefficient, and each extra prime adds one more, so coefficients
      // are always one fewer than primes.
      byte[][] primeCoeffs = new byte[numPrimesPlusTwo - 1][];

      primeCoeffs[0] = ByteUtil.copy(intContainers[8].data, intContainers[8].dataOffset, intContainers[8].dataLen);

      byte[][] b = new byte[4][];
      b[0] = modulus;
      b[1] = pubExponent;
      b[2] = privExponent;
      b[3] = primeCount;
      // the additional primes, exponents and coefficients follow the two-prime values
      int extraCount = primeContainers.length / 3;
      for (int i = 0; i < extraCount; i++) {
        primes[(i + 2)] = ByteUtil.copy(primeContainers[i].data, primeContainers[i].dataOffset, primeContainers[i].dataLen);

        primeExponents[(i + 2)] = ByteUtil.copy(primeContainers[(i + extraCount)].data, primeContainers[(i + extraCount)].dataOffset, primeContainers[(i + extraCount)].dataLen);

        primeCoeffs[(i + 1)] = ByteUtil.copy(primeContainers[(i + 2 * extraCount)].data, primeContainers[(i + 2 * extraCount)].dataOffset, primeContainers[(i + 2 * extraCount)].dataLen);
      }

      // The concatenation order fixes where KeyBuilder2 finds each part; changing it moves every
      // component after the count.
      b = ByteUtil.concat(b, primes);
      b = ByteUtil.concat(b, primeExponents);
      b = ByteUtil.concat(b, primeCoeffs);
      return b;
    }

    // Two-prime case: the version at index 0 is dropped, and the remaining eight values keep their
    // encoded order.
    byte[] modulus = ByteUtil.copy(intContainers[1].data, intContainers[1].dataOffset, intContainers[1].dataLen);
    byte[] pubExponent = ByteUtil.copy(intContainers[2].data, intContainers[2].dataOffset, intContainers[2].dataLen);
    byte[] privExponent = ByteUtil.copy(intContainers[3].data, intContainers[3].dataOffset, intContainers[3].dataLen);
    byte[] prime1 = ByteUtil.copy(intContainers[4].data, intContainers[4].dataOffset, intContainers[4].dataLen);
    byte[] prime2 = ByteUtil.copy(intContainers[5].data, intContainers[5].dataOffset, intContainers[5].dataLen);
    byte[] primeExponent1 = ByteUtil.copy(intContainers[6].data, intContainers[6].dataOffset, intContainers[6].dataLen);
    byte[] primeExponent2 = ByteUtil.copy(intContainers[7].data, intContainers[7].dataOffset, intContainers[7].dataLen);
    byte[] primeCoeff = ByteUtil.copy(intContainers[8].data, intContainers[8].dataOffset, intContainers[8].dataLen);

    byte[][] params = { modulus, pubExponent, privExponent, prime1, prime2, primeExponent1, primeExponent2, primeCoeff };

    return params;
  }

  /**
   * Copies the bit string content as is; decodePublicKey uses it for EC points, which are not
   * INTEGER-wrapped.
   */
  private static byte[][] decodeDsaPublicValue(BitStringContainer bits)
  {
    byte[][] params = new byte[1][];
    params[0] = ByteUtil.copy(bits.data, bits.dataOffset, bits.dataLen);
    return params;
  }

  /**
   * The bit string content is itself a DER INTEGER, and only that INTEGER's content bytes are
   * returned.
   */
  private static byte[][] decodeDsaPublicKeyValue(BitStringContainer bits)
  {
    IntegerContainer keyContainer = new IntegerContainer(0);
    ASN1Container[] containers = { keyContainer };
    try {
      ASN1.berDecode(bits.data, bits.dataOffset, containers);
    } catch (ASN_Exception e) {
      throw new InvalidAlgorithmParameterException("Could not decode DSA Public Key from BER: (" + e + ")");
    }
    byte[][] params = new byte[1][];
    params[0] = ByteUtil.copy(keyContainer.data, keyContainer.dataOffset, keyContainer.dataLen);
    return params;
  }

  /**
   * Parses SEQUENCE { modulus, exponent } from the bit string and returns the two values in that
   * order.
   */
  private static byte[][] decodeRsaPublicKeyParts(BitStringContainer bits)
  {
    SequenceContainer seqContainer = new SequenceContainer(0);
    EndContainer endContainer = new EndContainer();
    IntegerContainer modulusContainer = new IntegerContainer(0);
    IntegerContainer exponentContainer = new IntegerContainer(0);

    ASN1Container[] containers = { seqContainer, modulusContainer, exponentContainer, endContainer };
    try {
      ASN1.berDecode(bits.data, bits.dataOffset, containers);
    } catch (ASN_Exception e) {
      throw new InvalidAlgorithmParameterException("Could not decode RSA Public Key from BER: (" + e + ")");
    }
    byte[][] params = new byte[2][];
    params[0] = ByteUtil.copy(modulusContainer.data, modulusContainer.dataOffset, modulusContainer.dataLen);
    params[1] = ByteUtil.copy(exponentContainer.data, exponentContainer.dataOffset, exponentContainer.dataLen);
    return params;
  }

  /**
   * The DH public value is a bare INTEGER inside the bit string; its content bytes are returned as
   * the single component.
   */
  public static byte[][] decodeDhPublicValue(BitStringContainer bits)
  {
    IntegerContainer keyContainer = new IntegerContainer(0);
    ASN1Container[] containers = { keyContainer };
    try {
      ASN1.berDecode(bits.data, bits.dataOffset, containers);
    } catch (ASN_Exception e) {
      throw new InvalidAlgorithmParameterException("Could not decode DH Public Key from BER: (" + e + ")");
    }
    byte[][] params = new byte[1][];
    params[0] = ByteUtil.copy(keyContainer.data, keyContainer.dataOffset, keyContainer.dataLen);
    return params;
  }

  /**
   * Same as the DH public case, but the INTEGER is read from the private key octet string.
   */
  private static byte[][] decodeDhPrivateValue(OctetStringContainer octetStringContainer)
  {
    IntegerContainer keyContainer = new IntegerContainer(0);
    ASN1Container[] containers = { keyContainer };
    try {
      ASN1.berDecode(octetStringContainer.data, octetStringContainer.dataOffset, containers);
    } catch (ASN_Exception e) {
      throw new InvalidAlgorithmParameterException("Could not decode DH Private Key from BER: (" + e + ")");
    }
    byte[][] params = new byte[1][];
    params[0] = ByteUtil.copy(keyContainer.data, keyContainer.dataOffset, keyContainer.dataLen);
    return params;
  }

  /**
   * Builds SEQUENCE { SEQUENCE { OID, params }, BIT STRING }. A null keyInfoBits marks the params
   * field absent so it is left out. subjectPublicKeyBits must be non-null because its length is
   * read. The bit length is bytes times eight with no unused bits, so a 65-byte point becomes a
   * 520-bit string.
   */
  private static byte[] encodeSubjectPublicKey(String algOID, byte[] keyInfoBits, byte[] subjectPublicKeyBits)
  {
    try
    {
      SequenceContainer sc = new SequenceContainer(0, true, 0);
      SequenceContainer sc2 = new SequenceContainer(0, true, 0);

      EndContainer ec = new EndContainer();
      OIDContainer oid = new OIDContainer(0, true, 0, algOID, 4);

      int keyInfoLen = keyInfoBits == null ? 0 : keyInfoBits.length;
      EncodedContainer keyInfoEC = new EncodedContainer(77824, keyInfoBits != null, 5, keyInfoBits, 0, keyInfoLen);

      BitStringContainer subjectPublicKey = new BitStringContainer(0, true, 0, subjectPublicKeyBits, 0, subjectPublicKeyBits.length, subjectPublicKeyBits.length * 8, false);

      return ASN1.derEncode(new ASN1Container[] { sc, sc2, oid, keyInfoEC, ec, subjectPublicKey, ec });
    }
    catch (ASN_Exception e) {
      throw new InvalidAlgorithmParameterException("Could not DER encode the public key. (" + e + ")");
    }
  }

  /**
   * Builds SEQUENCE { version INTEGER, SEQUENCE { OID, params }, OCTET STRING, optional public key
   * }. Only privateKeyLen bytes from privateKeyOffset go into the octet string. withOptionalParams
   * picks between the same two OID flags that readAlgorithmId uses, and a null params or
   * publicKeyBits leaves that field out.
   */
  public static byte[] encodePrivateKeyDer(String algOID, byte[] params, byte[] privateKeyBits, int privateKeyOffset, int privateKeyLen, boolean withOptionalParams, byte[] publicKeyBits)
  {
    try
    {
      SequenceContainer sc = new SequenceContainer(0, true, 0);
      SequenceContainer sc2 = new SequenceContainer(0, true, 0);

      EndContainer ec = new EndContainer();

      IntegerContainer ic = new IntegerContainer(0, true, 0, 0);

      OIDContainer oid = withOptionalParams ? new OIDContainer(0, true, 0, algOID, 4) : new OIDContainer(0, true, 0, algOID, 3);

      int paramsLen = params != null ? params.length : 0;
      EncodedContainer paramsEC = new EncodedContainer(77824, params != null, 5, params, 0, paramsLen);

      OctetStringContainer osc = new OctetStringContainer(0, true, 0, privateKeyBits, privateKeyOffset, privateKeyLen);

      int publicKeyLen = publicKeyBits == null ? 0 : publicKeyBits.length;
      EncodedContainer pkec = new EncodedContainer(8462336, publicKeyBits != null, 0, publicKeyBits, 0, publicKeyLen);

      return ASN1.derEncode(new ASN1Container[] { sc, ic, sc2, oid, paramsEC, ec, osc, pkec, ec });
    }
    catch (ASN_Exception e) {
      throw new InvalidAlgorithmParameterException("Could not compute private key DER. (" + e + ")");
    }
  }

  /**
   * Encodes the whole privateKeyBits array with no public key field.
   */
  public static byte[] encodeKeyDer(String algOID, byte[] params, byte[] privateKeyBits, boolean withOptionalParams)
  {
    return encodePrivateKeyDer(algOID, params, privateKeyBits, 0, privateKeyBits.length, withOptionalParams, null);
  }

  /**
   * Wraps y as a DER INTEGER inside a SubjectPublicKeyInfo. The OID name is always DSA; pkiOID is
   * only passed on to encodeDsaParams.
   */
  public static byte[] encodeDsaPublicKeyDer(String pkiOID, byte[] xBits, byte[][] p_q_g)
  {
    byte[] paramsDer = null;
    if (p_q_g != null)
    {
      paramsDer = DomainParamsCodec.encodeDsaParams(pkiOID, p_q_g[0], p_q_g[1], p_q_g[2]);
    }
    byte[] xDer;
    String algOID;
    try
    {
      IntegerContainer publicValueEC = new IntegerContainer(0, true, 0, xBits, 0, xBits.length, true);

      xDer = ASN1.derEncode(new ASN1Container[] { publicValueEC });

      algOID = "DSA";
    }
    catch (ASN_Exception e)
    {
      throw new InvalidAlgorithmParameterException("Could not compute DSA public key BER: (" + e + ")");
    }
    // The finally block runs after encodeSubjectPublicKey has produced the return value, so the
    // intermediate INTEGER encoding is wiped only after it has been copied into the result.
    try {
      return encodeSubjectPublicKey(algOID, paramsDer, xDer);
    } finally {
      SensitiveDataWiper.clear(xDer);
    }
  }

  /**
   * A non-null pkiOID gives a bare INTEGER; a null one wraps the INTEGER in a SEQUENCE. Either way
   * the result is embedded with encodeKeyDer, and the intermediate DER is wiped afterwards.
   */
  public static byte[] encodeDsaPrivateKeyInfo(String pkiOID, byte[] xBits, byte[][] p_q_g)
  {
    byte[] paramsDer = null;

    if (p_q_g != null)
    {
      paramsDer = DomainParamsCodec.encodeDsaParams(pkiOID, p_q_g[0], p_q_g[1], p_q_g[2]);
    }

    byte[] privateKeyDer;
    String algOID;
    try {
      SequenceContainer sc = new SequenceContainer(0, true, 0);
      EndContainer ec = new EndContainer();

      IntegerContainer privateKeyEC = new IntegerContainer(0, true, 0, xBits, 0, xBits.length, true);

      privateKeyDer = ASN1.derEncode(pkiOID != null ? new ASN1Container[] { privateKeyEC } : new ASN1Container[] { sc, privateKeyEC, ec });

      algOID = "DSA";
    }
    catch (ASN_Exception e)
    {
      throw new InvalidAlgorithmParameterException("Could not compute DSA private key from BER: ( " + e + " )");
    }
    try {
      return encodeKeyDer(algOID, paramsDer, privateKeyDer, false);
    } finally {
      SensitiveDataWiper.clear(privateKeyDer);
    }
  }

  /**
   * Returns null, without throwing, when the key has no x value.
   */
  public static byte[] encodeDsaPrivateKey(String pkiOID, DSAPrivateKey dsaPrivateKey)
  {
    BigNum x = dsaPrivateKey.getX();
    if (x == null) {
      return null;
    }
    byte[][] p_q_g = null;
    if (dsaPrivateKey.getParams() != null)
    {
      p_q_g = DomainParamsFactory.encode("DSA", dsaPrivateKey.getParams());
    }
    return encodeDsaPrivateKeyInfo(pkiOID, x.toOctetString(), p_q_g);
  }

  /**
   * Parameters are encoded only when the key carries them; without them the params field is left
   * out.
   */
  public static byte[] encodeDsaPublicKeyInfo(String pkiOID, DSAPublicKey dsaPublicKey)
  {
    byte[][] p_q_g = null;
    if (dsaPublicKey.getParams() != null)
    {
      p_q_g = DomainParamsFactory.encode("DSA", dsaPublicKey.getParams());
    }
    return encodeDsaPublicKeyDer(pkiOID, dsaPublicKey.getY().toOctetString(), p_q_g);
  }

  /**
   * Passes a null pkiOID, which reaches only encodeDsaParams and is skipped when the key has no
   * parameters.
   */
  public static byte[] encodeDsaPublicKey(DSAPublicKey dsaPublicKey)
  {
    return encodeDsaPublicKeyInfo(null, dsaPublicKey);
  }

  /**
   * A keyAlg containing RSA stores k directly as the octet string under the ECRSA name. Otherwise
   * k is wrapped in SEQUENCE { INTEGER, OCTET STRING } and encoded with the optional-params OID
   * flag. That wrapped form is the one decodePrivateKey first tries through decodeKeyBerOctets.
   */
  public static byte[] encodeEcPrivateKeyDer(String keyAlg, byte[] k, byte[][] p_q_g)
  {
    byte[] paramsDer = null;

    if (p_q_g != null)
    {
      paramsDer = DomainParamsCodec.encodeECComponents(p_q_g);
    }

    byte[] privateKeyDer = null;

    if ((keyAlg != null) && (keyAlg.indexOf("RSA") != -1)) {
      return encodeKeyDer("ECRSA", paramsDer, k, false);
    }
    try
    {
      privateKeyDer = ASN1.derEncode(new ASN1Container[] { new SequenceContainer(0), new IntegerContainer(0, true, 0, 1), new OctetStringContainer(0, true, 0, k, 0, k.length), new EndContainer() });
    }
    catch (ASN_Exception e)
    {
      throw new InvalidAlgorithmParameterException("Could not compute private key DER " + e.getMessage());
    }

    return encodeKeyDer("EC", paramsDer, privateKeyDer, true);
  }

  /**
   * A named curve is encoded as the name's bytes in the platform default charset; unnamed
   * parameters are expanded through DomainParamsFactory.
   */
  public static byte[] encodeEcPrivateKeyInfo(String keyAlg, ECPrivateKey ecPrivateKey)
  {
    byte[][] p_q_g = null;
    if (ecPrivateKey.getParams() != null)
    {
      String curveName = ecPrivateKey.getParams().getCurveName();
      if (curveName == null)
      {
        p_q_g = DomainParamsFactory.encode("ECParametersExtended", ecPrivateKey.getParams());
      }
      else
      {
        p_q_g = new byte[1][];
        p_q_g[0] = curveName.getBytes();
      }
    }
    return encodeEcPrivateKeyDer(keyAlg, ecPrivateKey.getD().toOctetString(), p_q_g);
  }

  public static byte[] encodeEcPrivateKey(ECPrivateKey ecPrivateKey)
  {
    return encodeEcPrivateKeyInfo(null, ecPrivateKey);
  }

  /**
   * Encodes the raw point octets directly as the bit string content, with no INTEGER wrapping,
   * which matches decodePublicKey's EC branch.
   */
  public static byte[] encodeEcPublicKeyInfo(byte[] octetString, byte[][] p_q_g)
  {
    byte[] paramsDer = null;
    if (p_q_g != null)
    {
      paramsDer = DomainParamsCodec.encodeECComponents(p_q_g);
    }
    return encodeSubjectPublicKey("EC", paramsDer, octetString);
  }

  /**
   * Chooses the parameter form the same way as encodeEcPrivateKeyInfo, either a curve name or
   * expanded components.
   */
  public static byte[] encodeEcPublicKey(ECPublicKey ecPublicKey)
  {
    byte[][] p_q_g = null;
    if (ecPublicKey.getParams() != null)
    {
      String curveName = ecPublicKey.getParams().getCurveName();
      if (curveName == null)
      {
        p_q_g = DomainParamsFactory.encode("ECParametersExtended", ecPublicKey.getParams());
      }
      else
      {
        p_q_g = new byte[1][];
        p_q_g[0] = curveName.getBytes();
      }
    }
    return encodeEcPublicKeyInfo(ecPublicKey.getPublicPoint().getEncoded(), p_q_g);
  }

  /**
   * DER-encodes SEQUENCE { modulus, exponent } and wraps it in a SubjectPublicKeyInfo with a fixed
   * two-byte params field. A null OID name falls back to RSA.
   */
  public static byte[] encodeRsaPublicKeyInfo(String pubKeyOID, byte[][] modulus_pubExponent)
  {
    try
    {
      SequenceContainer seqContainer = new SequenceContainer(0, true, 0);
      EndContainer endContainer = new EndContainer();
      IntegerContainer modulusContainer = new IntegerContainer(0, true, 0, modulus_pubExponent[0], 0, modulus_pubExponent[0].length, true);

      IntegerContainer exponentContainer = new IntegerContainer(0, true, 0, modulus_pubExponent[1], 0, modulus_pubExponent[1].length, true);

      byte[] subjectPublicKeyBits = ASN1.derEncode(new ASN1Container[] { seqContainer, modulusContainer, exponentContainer, endContainer });

      return encodeSubjectPublicKey(pubKeyOID != null ? pubKeyOID : "RSA", new byte[] { 5, 0 }, subjectPublicKeyBits);
    }
    catch (ASN_Exception e) {
      throw new InvalidAlgorithmParameterException("Could not BER encode the RSA key. (" + e + ")");
    }
  }

  /**
   * Converts n and e to octet strings in the order that encodeRsaPublicKeyInfo reads them: modulus
   * first, then exponent.
   */
  public static byte[] encodeRsaPublicKey(RSAPublicKey rsaPublicKey, String pubKeyOID)
  {
    byte[] modulus = rsaPublicKey.getN().toOctetString();
    byte[] publicExponent = rsaPublicKey.getE().toOctetString();

    byte[][] modulus_pubExponent = { modulus, publicExponent };
    return encodeRsaPublicKeyInfo(pubKeyOID, modulus_pubExponent);
  }

  /**
   * Returns an empty array, not an exception, when the key has no CRT values. The result lists the
   * nine INTEGERs in the order decodeRsaPrivateKeyParts reads them, followed by the optional
   * multi-prime field.
   */
  public static byte[] encodeRsaPrivateKey(RSAPrivateKey rsaPrivateKey, String keyAlg)
  {
    if (!rsaPrivateKey.hasCRTInfo())
    {
      return new byte[0];
    }
    try
    {
      // Marked absent by default, so a two-prime key encodes no multi-prime field at all.
      EncodedContainer mpInfoContainer = new EncodedContainer(77824, false, 0, null, 0, 0);
      if (rsaPrivateKey.isMultiprime()) {
        // Only the first three values of the other-prime info are used, taken as prime, exponent
        // and coefficient. They form a single triple in the order decodeMultiPrimeInfo expects.
        BigNum[] primeInfos = rsaPrivateKey.getOtherMultiPrimeInfo();
        byte[][] primes = { primeInfos[0].toOctetString(), primeInfos[1].toOctetString(), primeInfos[2].toOctetString() };

        SequenceContainer otherPrimeInfoSequence = new SequenceContainer(0, true, 0);

        IntegerContainer prime3 = new IntegerContainer(0, true, 0, primes[0], 0, primes[0].length, true);

        IntegerContainer exp3 = new IntegerContainer(0, true, 0, primes[1], 0, primes[1].length, true);

        IntegerContainer coeff3 = new IntegerContainer(0, true, 0, primes[2], 0, primes[2].length, true);

        EndContainer ec = new EndContainer();
        ASN1Container[] prime3Containers = { otherPrimeInfoSequence, prime3, exp3, coeff3, ec };

        CompositeContainer mpComp = new CompositeContainer(prime3Containers);
        OfContainer mpOf = new OfContainer(0, true, 0, 12288, mpComp);

        // mpComp serves both as the element template and as the single element added, so the
        // SEQUENCE OF holds exactly one triple.
        mpOf.addContainer(mpComp);
        prime3Containers = new ASN1Container[] { mpOf };
        byte[] multiPrimeInfoData = ASN1.derEncode(prime3Containers);
        mpInfoContainer.addData(multiPrimeInfoData, 0, multiPrimeInfoData.length, true, true);
      }

      byte[] modulus = rsaPrivateKey.getN().toOctetString();
      byte[] publicExponent = rsaPrivateKey.getE().toOctetString();
      byte[] privateExponent = rsaPrivateKey.getD().toOctetString();
      byte[] prime1 = rsaPrivateKey.getP().toOctetString();
      byte[] prime2 = rsaPrivateKey.getQ().toOctetString();
      byte[] primeExponent1 = rsaPrivateKey.getExpP().toOctetString();
      byte[] primeExponent2 = rsaPrivateKey.getExpQ().toOctetString();
      byte[] coeff = rsaPrivateKey.getCoeff().toOctetString();

      // The first INTEGER holds a single zero byte; on decode it lands in intContainers[0], which
      // is skipped.
      byte[] signature = { 0 };
      byte[] privateKeyDer = ASN1.derEncode(new ASN1Container[] { new SequenceContainer(0, true, 0), new IntegerContainer(0, true, 0, signature, 0, signature.length, true), new IntegerContainer(0, true, 0, modulus, 0, modulus.length, true), new IntegerContainer(0, true, 0, publicExponent, 0, publicExponent.length, true), new IntegerContainer(0, true, 0, privateExponent, 0, privateExponent.length, true), new IntegerContainer(0, true, 0, prime1, 0, prime1.length, true), new IntegerContainer(0, true, 0, prime2, 0, prime2.length, true), new IntegerContainer(0, true, 0, primeExponent1, 0, primeExponent1.length, true), new IntegerContainer(0, true, 0, primeExponent2, 0, primeExponent2.length, true), new IntegerContainer(0, true, 0, coeff, 0, coeff.length, true), mpInfoContainer, new EndContainer() });

      return encodeKeyDer(keyAlg != null ? keyAlg : "RSA", new byte[] { 5, 0 }, privateKeyDer, false);
    }
    catch (ASN_Exception e)
    {
      throw new InvalidAlgorithmParameterException("Could not BER encode: " + e.getMessage());
    }
  }

  /**
   * Wraps y as a DER INTEGER in a SubjectPublicKeyInfo, using pkiOID as the algorithm name and
   * encodeDomainComponents for the params.
   */
  public static byte[] encodeDhPublicKeyDer(String pkiOID, byte[] y, byte[][] p_g)
  {
    byte[] paramsDer = DomainParamsCodec.encodeDomainComponents(p_g);
    try {
      return encodeSubjectPublicKey(pkiOID, paramsDer, ASN1.derEncode(new ASN1Container[] { new IntegerContainer(0, true, 0, y, 0, y.length, true) }));
    }
    catch (ASN_Exception e)
    {
      throw new InvalidAlgorithmParameterException("Could not compute DH public key BER: " + e.getMessage());
    }
  }

  public static byte[] encodeDhPublicKey(DHPublicKey dhPublicKey)
  {
    String pkiOID = "DH";
    byte[][] p_g = null;
    if (dhPublicKey.getParams() != null)
    {
      // X942DH is chosen only when the params are DHParams with a non-null Q; every other case
      // stays DH. The same name is passed to DomainParamsFactory so the parameter encoding matches
      // the OID.
      if ((dhPublicKey.getParams() instanceof DHParams))
      {
        if (dhPublicKey.getParams().getQ() != null) {
          pkiOID = "X942DH";
        }
      }

      p_g = DomainParamsFactory.encode(pkiOID, dhPublicKey.getParams());
    }
    return encodeDhPublicKeyDer(pkiOID, dhPublicKey.getY().toOctetString(), p_g);
  }

  /**
   * Same as the public case, but the INTEGER-encoded x is embedded through encodeKeyDer as a
   * private key.
   */
  public static byte[] encodeDhPrivateKeyDer(String pkiOID, byte[] x, byte[][] p_g)
  {
    byte[] paramsDer = DomainParamsCodec.encodeDomainComponents(p_g);

    try {
      return encodeKeyDer(pkiOID, paramsDer, ASN1.derEncode(new ASN1Container[] { new IntegerContainer(0, true, 0, x, 0, x.length, true) }), false);
    }
    catch (ASN_Exception e) {
      throw new InvalidAlgorithmParameterException("Could not compute DH private key BER. (" + e + ")");
    }
  }

  /**
   * Applies the same DH or X942DH choice as encodeDhPublicKey, so a key pair encodes under a
   * matching algorithm name.
   */
  public static byte[] encodeDhPrivateKey(DHPrivateKey dhPrivateKey)
  {
    String pkiOID = "DH";
    byte[][] p_g = null;
    if (dhPrivateKey.getParams() != null)
    {
      if ((dhPrivateKey.getParams() instanceof DHParams))
      {
        if (dhPrivateKey.getParams().getQ() != null) {
          pkiOID = "X942DH";
        }
      }

      p_g = DomainParamsFactory.encode(pkiOID, dhPrivateKey.getParams());
    }
    return encodeDhPrivateKeyDer(pkiOID, dhPrivateKey.getX().toOctetString(), p_g);
  }
}
