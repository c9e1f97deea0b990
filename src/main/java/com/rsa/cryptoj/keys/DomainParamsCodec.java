/*
 * Converts DSA, DH, X9.42 DH, elliptic-curve and OAEP parameters between ASN.1 BER/DER bytes and
 * the byte-array component form that DomainParamsFactory builds and reads. Each decoder describes
 * the expected structure as a flat array of container objects, with an EndContainer after the
 * members of each sequence. It hands that array to ASN1.berDecode, then copies the filled data
 * fields into arrays whose slot order is fixed per algorithm. Encoders build the same kind of list
 * and call ASN1.derEncode, and ASN.1 failures are rethrown as InvalidAlgorithmParameterException.
 * The slot layout each decoder produces is the one the matching encoder reads, so round trips
 * depend on keeping them in step.
 */
package com.rsa.cryptoj.keys;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.AlgorithmID;
import com.rsa.asn1.BitStringContainer;
import com.rsa.asn1.ChoiceContainer;
import com.rsa.asn1.EncodedContainer;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.IntegerContainer;
import com.rsa.asn1.OIDContainer;
import com.rsa.asn1.OctetStringContainer;
import com.rsa.asn1.OfContainer;
import com.rsa.asn1.SequenceContainer;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.PQGParams;

import support.text.format.util.MessageUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * All members are static and no state is kept between calls.
 */
public abstract class DomainParamsCodec
{
  private static final String BER_ERROR_PREFIX = "Could not read BER data: ";
  private static final String DER_ERROR_PREFIX = "Could not DER encode parameters: ";
  /**
   * Algorithm name used both as the encoded OID name and as the comparison key that picks the
   * X9.42 form in encodePQGParams and encodeDhParams.
   */
  private static final String X942DH_ALGORITHM = "X942DH";

  /**
   * Assumes the public-key layout, so for the DSA and DH forms the bytes must start with the outer
   * algorithm-identifier sequence rather than the bare parameter sequence.
   */
  public static DomainParams decodeDomainParams(final String algorithm, final byte[] berEncoding, final int offset, final CryptoModule m)
  {
    return decodeDomainParamsWithFlag(algorithm, berEncoding, offset, m, true);
  }

  /**
   * Picks a decoder by algorithm name and passes its component arrays to
   * DomainParamsFactory.decode with the module's key builder; it throws when no decoder matches or
   * the decoder yields nothing. isPublicKey selects between input wrapped in an
   * algorithm-identifier sequence (true) and the bare parameter structure (false); the
   * elliptic-curve decoder ignores it.
   */
  public static DomainParams decodeDomainParamsWithFlag(final String algorithm, final byte[] berEncoding, final int offset, final CryptoModule m, final boolean isPublicKey)
  {
    byte[][] params = null;
    // Only the exact name DSA matches here; the later tests match substrings, so a name such as
    // ECDSA falls to the EC branch.
    if (algorithm.equals("DSA"))
    {
      params = decodeDsaParams(berEncoding, offset, isPublicKey);
    }
    else if (algorithm.indexOf("EC") != -1)
    {
      params = decodeECParams(berEncoding, offset);
    }
    else if (algorithm.indexOf("X942DH") != -1)
    {
      // This test must stay ahead of the plain DH test, because every name containing X942DH also
      // contains DH and would otherwise be decoded with the three-component layout.
      params = decodeX942DhParams(berEncoding, offset, isPublicKey);
    }
    else if (algorithm.indexOf("DH") != -1)
    {
      params = decodeDhParams(berEncoding, offset, isPublicKey);
    }

    // An empty array comes from decodeDsaParams when a bare parameter sequence is absent; it is
    // treated like an unmatched algorithm and reaches the exception below.
    if ((params != null) && (params.length != 0))
    {
      return DomainParamsFactory.decode(algorithm, params, m.getKeyBuilder());
    }

    throw new InvalidAlgorithmParameterException(MessageUtils.concat("Could not read BER data: ", algorithm));
  }

  /**
   * Reads the algorithm name from the leading algorithm identifier, then decodes the same bytes
   * from the same offset, so the input must be in the wrapped public-key form.
   */
  public static DomainParams decodeDomainParamsAuto(final byte[] berEncoding, final int offset, final CryptoModule mod)
  {
    return decodeDomainParams(readAlgorithmId(berEncoding, offset), berEncoding, offset, mod);
  }

  /**
   * Returns the algorithm name of the algorithm identifier at offset, turning ASN.1 failures into
   * InvalidAlgorithmParameterException.
   */
  public static String readAlgorithmId(final byte[] berEncoding, final int offset)
  {
    try
    {
      return AlgorithmID.berDecodeAlgID(berEncoding, offset, 5, null);
    }
    catch (ASN_Exception e)
    {
      throw new InvalidAlgorithmParameterException(MessageUtils.builder("Could not read BER data: ").append(e.getMessage()).toString());
    }
  }

  /**
   * Appends p, q and g to the sequence-of container, preceded by a bit-length integer for p only
   * when algorithm is null. decodeDsaParams accepts both the three- and four-integer forms by
   * always taking the last three.
   */
  private static void addDsaIntegers(final String algorithm, final byte[] p, final byte[] q, final byte[] g, final OfContainer containers)
    throws ASN_Exception
  {
    if (algorithm == null)
    {
      // Signum 1 reads p as unsigned, so a 128-byte p whose first byte is 0x80 gives 1024 rather
      // than a negative value's length.
      final int bitSize = new BigInteger(1, p).bitLength();
      containers.addContainer(new IntegerContainer(0, true, 0, bitSize));
    }
    final IntegerContainer pIcont = new IntegerContainer(0, true, 0, p, 0, p.length, true);
    final IntegerContainer qIcont = new IntegerContainer(0, true, 0, q, 0, q.length, true);
    final IntegerContainer gIcont = new IntegerContainer(0, true, 0, g, 0, g.length, true);

    containers.addContainer(pIcont);
    containers.addContainer(qIcont);
    containers.addContainer(gIcont);
  }

  /**
   * Null parameters encode to null. A set curve name takes precedence over any explicit values and
   * is written as a bare OID; otherwise the factory's extended component arrays are laid out
   * explicitly by encodeECComponents.
   */
  public static byte[] encodeECParams(final ECParams ecp)
  {
    if (ecp == null)
    {
      return null;
    }
    if (ecp.getCurveName() != null)
    {
      return encodeOid(ecp.getCurveName());
    }
    return encodeECComponents(DomainParamsFactory.encode("ECParametersExtended", ecp));
  }

  /**
   * A present Q selects the X9.42 form; without Q the plain DH form is used. Both go through
   * encodeDhParams, which wraps the components with the matching OID.
   */
  public static byte[] encodePQGParams(final PQGParams p)
  {
    if (p.getQ() != null)
    {
      return encodeDhParams(X942DH_ALGORITHM, DomainParamsFactory.encode(X942DH_ALGORITHM, p));
    }

    return encodeDhParams("DH", DomainParamsFactory.encode("DH", p));
  }

  /**
   * Writes one OID as a complete DER item, as used for named curves.
   */
  public static byte[] encodeOid(final String oid)
  {
    try
    {
      return ASN1.derEncode(new ASN1Container[] {
        new OIDContainer(0, true, 0, oid, 16)
      });
    }
    catch (ASN_Exception e)
    {
      throw new InvalidAlgorithmParameterException(MessageUtils.builder("Could not DER encode parameters: ").append(e.getMessage()).toString());
    }
  }

  /**
   * Converts P, Q and G to octet strings and encodes them with an algorithm identifier; a null
   * algorithm gives the DSA OID plus the leading bit-length integer.
   */
  public static byte[] encodeDomainParams(final String algorithm, final PQGParams params)
  {
    return encodeDsaParamsBer(algorithm, params.getP().toOctetString(), params.getQ().toOctetString(), params.getG().toOctetString());
  }

  /**
   * Builds the OAEP parameter sequence in the order decodeOaepParams expects. The hash and
   * mask-generation sequences are marked present only when they differ from SHA1 and from MGF1
   * with SHA1, the values decodeOaepParams supplies when they are absent; the label sequence is
   * always written.
   */
  public static byte[] encodeOaepParams(final String hashAlgorithm, final String maskGenAlgorithm, final String maskHashAlgorithm, final String labelAlgorithm, final byte[] labelData)
  {
    try
    {
      final SequenceContainer ebcSeq = new SequenceContainer(0, true, 0);
      final SequenceContainer hashSeq = new SequenceContainer(10616832, !hashAlgorithm.equals("SHA1"), 0);
      final OIDContainer hashOc = new OIDContainer(0, true, 0, hashAlgorithm, 11);
      final EncodedContainer hashEc = new EncodedContainer(130816, true, 5, new byte[] { 5, 0 }, 0, 2);
      final EndContainer hashEnd = new EndContainer();
      final SequenceContainer maskSeq = new SequenceContainer(10616833, !(maskGenAlgorithm.equals("MGF1") && maskHashAlgorithm.equals("SHA1")), 0);
      final OIDContainer maskOc = new OIDContainer(0, true, 0, maskGenAlgorithm, 13);
      final SequenceContainer maskHashSeq = new SequenceContainer(0, true, 0);
      final OIDContainer maskHashOc = new OIDContainer(0, true, 0, maskHashAlgorithm, 12);
      final EncodedContainer maskHashEc = new EncodedContainer(130816, true, 5, new byte[] { 5, 0 }, 0, 2);
      final EndContainer maskHashEnd = new EndContainer();
      final EndContainer maskEnd = new EndContainer();
      final SequenceContainer labelSeq = new SequenceContainer(10616834, true, 0);
      final OIDContainer labelOc = new OIDContainer(0, true, 0, labelAlgorithm, 14);
      // A null label is written as a zero-length octet string, since the label sequence is always
      // present.
      OctetStringContainer labelDc = null;
      if (labelData != null)
      {
        labelDc = new OctetStringContainer(0, true, 0, labelData, 0, labelData.length);
      }
      else
      {
        labelDc = new OctetStringContainer(0, true, 0, labelData, 0, 0);
      }
      final EndContainer labelEnd = new EndContainer();
      final EndContainer ebcEnd = new EndContainer();
      // Five sequences are opened and five EndContainers close them, inner ones first; reordering
      // this array changes the nesting.
      final ASN1Container[] cont =
        {
          ebcSeq, hashSeq, hashOc, hashEc, hashEnd, maskSeq, maskOc, maskHashSeq, maskHashOc,
          maskHashEc, maskHashEnd, maskEnd, labelSeq, labelOc, labelDc, labelEnd, ebcEnd
        };

      return ASN1.derEncode(cont);
    }
    catch (ASN_Exception e)
    {
      throw new InvalidAlgorithmParameterException(MessageUtils.builder("Could not DER encode parameters: ").append(e.getMessage()).toString());
    }
  }

  /**
   * Encodes only the bare integer sequence, with no algorithm identifier. DSAParametersBER maps to
   * null and so gets the leading bit-length integer; DSAParametersX957BER maps to DSAX957, and it
   * and any other non-null name get only p, q and g.
   */
  public static byte[] encodeDsaParams(final String algorithm, final byte[] p, final byte[] q, final byte[] g)
  {
    String useAlgo = algorithm;
    if (useAlgo != null)
    {
      if (useAlgo.equals("DSAParametersX957BER"))
      {
        useAlgo = "DSAX957";
      }
      else if (useAlgo.equals("DSAParametersBER"))
      {
        useAlgo = null;
      }
    }

    try
    {
      final OfContainer parms = new OfContainer(65536, true, 0, 12288, new IntegerContainer(0));

      addDsaIntegers(useAlgo, p, q, g, parms);

      final ASN1Container[] cont =
      {
        parms
      };
      return ASN1.derEncode(cont);
    }
    catch (ASN_Exception e)
    {
      throw new InvalidAlgorithmParameterException(MessageUtils.appendMessage(e, MessageUtils.builder("Could not DER encode parameters:  ( "), " )"));
    }
  }

  /**
   * Encodes the components with encodeDomainComponents and wraps them as SEQUENCE { OID,
   * parameters }, using the X942DH OID for that exact name and the DH OID for every other value,
   * including null. When the components encode to null, as for an empty array, the parameter
   * element is marked absent and only the OID is written.
   */
  public static byte[] encodeDhParams(final String algorithm, final byte[][] params)
  {
    final byte[] params1stpart = encodeDomainComponents(params);

    if (X942DH_ALGORITHM.equals(algorithm))
    {
      try
      {
        final SequenceContainer seq = new SequenceContainer(0, true, 0);
        final EndContainer end = new EndContainer();
        final OIDContainer oid = new OIDContainer(0, true, 0, X942DH_ALGORITHM, 6);

        final ASN1Container[] cont =
        {
          seq, oid, new EncodedContainer(77824, params1stpart != null, 0, params1stpart, 0, params1stpart != null ? params1stpart.length : 0), end
        };
        return ASN1.derEncode(cont);
      }
      catch (ASN_Exception e)
      {
        throw new InvalidAlgorithmParameterException(MessageUtils.builder("Could not DER encode parameters: ").append(e.getMessage()).toString());
      }
    }
    else
    {
      try
      {
        final SequenceContainer seq = new SequenceContainer(0, true, 0);
        final EndContainer end = new EndContainer();
        final OIDContainer oid = new OIDContainer(0, true, 0, "DH", 6);
        final ASN1Container[] cont =
        {
          seq, oid, new EncodedContainer(77824, params1stpart != null, 0, params1stpart, 0, params1stpart != null ? params1stpart.length : 0), end
        };
        return ASN1.derEncode(cont);
      }
      catch (ASN_Exception e)
      {
        throw new InvalidAlgorithmParameterException(MessageUtils.builder("Could not DER encode parameters: ").append(e.getMessage()).toString());
      }
    }
  }

  /**
   * Lays out explicit curve parameters from the 12-slot array decodeECParams produces: slot 1
   * field type code, 2 field data, 3 and 4 a and b, 5 or 10 seed, 6 base, 7 order, 8 optional
   * cofactor, 9 or 11 a one-byte hash id. A one-element array is a named curve given as its OID
   * name, and null writes only a choice container.
   */
  public static byte[] encodeECComponents(final byte[][] params)
  {
    try
    {
      final EndContainer endCon = new EndContainer();
      // curDecis starts as the shared EndContainer, so each contList.add(curDecis) below adds an
      // end marker until curDecis is reassigned.
      ASN1Container curDecis = endCon;

      final List contList = new ArrayList(32);

      if (params == null)
      {
        curDecis = new ChoiceContainer(65536, 5);
        contList.add(curDecis);
      }
      else if (params.length == 1)
      {
        // a named curve is encoded as its OID alone
        final OIDContainer oidc = new OIDContainer(0, true, 0, new String(params[0]), 16);
        return ASN1.derEncode(new ASN1Container[] { oidc });
      }
      else
      {
        // Field codes match those decodeECParams writes: 4 for ECPRIME; for EC2SET, 1 when
        // params[2] packs two four-byte integers, 2 when it packs four, and 3 when it is a single
        // integer.
        final int field = ByteUtil.bytesToInt(params[1]);

        contList.add(new SequenceContainer(0));
        // The version integer is always written as 1, whatever params[0] holds.
        contList.add(new IntegerContainer(0, true, 0, 1));
        contList.add(new SequenceContainer(0));

        if (field == 4)
        {
          contList.add(new OIDContainer(0, true, 0, "ECPRIME", 5));
          contList.add(new IntegerContainer(0, true, 0, params[2], 0, params[2].length, true));
        }
        else
        {
          contList.add(new OIDContainer(0, true, 0, "EC2SET", 5));
          contList.add(new SequenceContainer(0));

          if (field == 3)
          {
            contList.add(new IntegerContainer(0, true, 0, params[2], 0, params[2].length, true));
            contList.add(new OIDContainer(0, true, 0, "EC2SETGN", 5));
            contList.add(new ChoiceContainer(65536, 5));
            contList.add(curDecis);
          }
          else if (field == 1)
          {
            // params[2] is the 8-byte block decodeECParams builds: bytes 0 to 3 hold the first
            // integer and bytes 4 to 7 the second, each right-aligned.
            contList.add(new IntegerContainer(0, true, 0, params[2], 0, 4, true));
            contList.add(new OIDContainer(0, true, 0, "EC2SETTP", 5));
            contList.add(new IntegerContainer(0, true, 0, params[2], 4, 4, true));
          }
          else if (field == 2)
          {
            // Same packing in a 16-byte block: four right-aligned integers at offsets 0, 4, 8 and
            // 12.
            contList.add(new IntegerContainer(0, true, 0, params[2], 0, 4, true));
            contList.add(new OIDContainer(0, true, 0, "EC2SETPP", 5));
            contList.add(new SequenceContainer(0));
            contList.add(new IntegerContainer(0, true, 0, params[2], 4, 4, true));
            contList.add(new IntegerContainer(0, true, 0, params[2], 8, 4, true));
            contList.add(new IntegerContainer(0, true, 0, params[2], 12, 4, true));
            contList.add(curDecis);
          }
          else
          {
            // Any field code other than 1 to 4 is rejected before encoding.
            throw new InvalidAlgorithmParameterException("Unknown field representation.");
          }

          contList.add(curDecis);
        }

        contList.add(curDecis);

        final SequenceContainer seqc = new SequenceContainer(0);
        contList.add(seqc);

        final OctetStringContainer oc1 = new OctetStringContainer(0, true, 0, params[3], 0, params[3].length);
        final OctetStringContainer oc2 = new OctetStringContainer(0, true, 0, params[4], 0, params[4].length);
        contList.add(oc1);
        contList.add(oc2);

        // The seed bit string starts out marked absent and is filled only when a seed exists, so
        // it is omitted otherwise.
        final BitStringContainer bc = new BitStringContainer(65536, false, 0, null, 0, 0);

        // Slot 5 takes priority and slot 10 is used only when slot 5 is null or empty, so a
        // version-2 decode that fills both writes the seed once.
        if ((params[5] != null) && (params[5].length > 0))
        {
          bc.addData(params[5], 0, params[5].length, true, true);
        }
        else if ((params[10] != null) && (params[10].length > 0))
        {
          bc.addData(params[10], 0, params[10].length, true, true);
        }

        contList.add(bc);

        contList.add(curDecis);

        final OctetStringContainer oc3 = new OctetStringContainer(0, true, 0, params[6], 0, params[6].length);
        contList.add(oc3);

        final IntegerContainer ic1 = new IntegerContainer(0, true, 0, params[7], 0, params[7].length, true);
        contList.add(ic1);

        // The cofactor is likewise written only when params[8] is non-null.
        final IntegerContainer ic2 = new IntegerContainer(65536, false, 0, null, 0, 0, true);

        if (params[8] != null)
        {
          ic2.addData(params[8], 0, params[8].length, true, true);
        }

        contList.add(ic2);

        String hashCurve = null;
        // Slot 9, or else slot 11, holds the one-byte hash id from decodeECParams, turned back
        // into an algorithm name; with neither set no hash OID is written.
        if ((params[9] != null) && (params[9].length > 0))
        {
          hashCurve = ObjectIdentifiers.toAlgorithmName(params[9], null);
        }
        else if ((params[11] != null) && (params[11].length > 0))
        {
          hashCurve = ObjectIdentifiers.toAlgorithmName(params[11], null);
        }

        if (hashCurve != null)
        {
          curDecis = new OIDContainer(0, true, 0, hashCurve, 11);
          contList.add(curDecis);
        }
      }
      // Closes the outermost structure; the named-curve path has already returned.
      contList.add(endCon);

      // Copies the raw List into the array derEncode takes, keeping insertion order, which is the
      // encoding order.
      final ASN1Container[] cont = new ASN1Container[contList.size()];
      for (int i = 0; i < cont.length; i++)
      {
        cont[i] = (ASN1Container) contList.get(i);
      }

      return ASN1.derEncode(cont);
    }
    catch (ASN_Exception e)
    {
      throw new InvalidAlgorithmParameterException(MessageUtils.builder("Could not DER encode parameters: ").append(e.getMessage()).toString());
    }
  }

  /**
   * Decodes DSA parameters to [p, q, g]. With isPublicKey the input must be SEQUENCE { OID,
   * parameters } whose OID resolves to DSA; without it the input is the bare integer sequence, and
   * an absent sequence returns an empty array instead of failing.
   */
  public static byte[][] decodeDsaParams(final byte[] berEncoding, final int offset, final boolean isPublicKey)
  {
    OfContainer seq;
    OIDContainer oid = null;
    try
    {
      seq = new OfContainer(65536, 12288, new IntegerContainer(0));
      ASN1Container[] cont;
      if (isPublicKey)
      {
        cont = new ASN1Container[]
        { new SequenceContainer(0), oid = new OIDContainer(0, 5), seq, new EndContainer()
        };
      }
      else
      {
        cont = new ASN1Container[]
        { seq
        };
      }

      ASN1.berDecode(berEncoding, offset, cont);
    }
    catch (ASN_Exception e)
    {
      throw new InvalidAlgorithmParameterException(MessageUtils.appendMessage(e, MessageUtils.builder("Could not read BER data: ("), ")"));
    }
    // oid is assigned only in the public-key branch, and the && keeps it from being read
    // otherwise.
    if (isPublicKey && oid.transformation.compareTo("DSA") != 0)
    {
      throw new InvalidAlgorithmParameterException("Could not read BER data: ");
    }
    if (seq.dataPresent)
    {
      try
      {
        final int count = seq.getContainerCount();
        // Three integers are p, q and g; four means a leading bit-length integer as written by
        // addDsaIntegers with a null algorithm. Other counts are rejected.
        if ((count != 4) && (count != 3))
        {
          throw new InvalidAlgorithmParameterException("Could not read BER data: ");
        }

        final IntegerContainer[] ret = new IntegerContainer[count];

        // The loop body is empty because the update expression copies and increments together.
        for (int i = 0; i < count; ret[i] = (IntegerContainer) seq.containerAt(i++))
        {
          // empty body
        }

        final byte[][] ret2 = new byte[3][];
        // Indexing from count - 3 skips the optional leading integer: with count 4 slots 1, 2 and
        // 3 are read, with count 3 slots 0, 1 and 2.
        ret2[0] = ByteUtil.extract(ret[(count - 3)].data, ret[(count - 3)].dataOffset, ret[(count - 3)].dataLen);
        ret2[1] = ByteUtil.extract(ret[(count - 3 + 1)].data, ret[(count - 3 + 1)].dataOffset, ret[(count - 3 + 1)].dataLen);
        ret2[2] = ByteUtil.extract(ret[(count - 3 + 2)].data, ret[(count - 3 + 2)].dataOffset, ret[(count - 3 + 2)].dataLen);
        return ret2;
      }
      catch (ASN_Exception e)
      {
        throw new InvalidAlgorithmParameterException("Could not read BER data: ");
      }
    }
    // Reached only when the integer sequence is absent.
    if (isPublicKey)
    {
      throw new InvalidAlgorithmParameterException("Could not read BER data: ");
    }
    else
    {
      return new byte[0][];
    }
  }

  /**
   * Encodes the DSA domain parameters under the default "DSA" algorithm identifier.
   *
   * @param params PQGParams for the domain parameters
   * @return the DER encoding.
   */
  public static byte[] encodeDefaultDsaParams(final PQGParams params)
  {
    return encodeDomainParams(null, params);
  }

  /**
   * Encodes SEQUENCE { OID, integer sequence }, naming the OID DSA when algorithm is null. The
   * original algorithm value, not the substituted name, goes to addDsaIntegers, so a null
   * algorithm also adds the leading bit-length integer.
   */
  public static byte[] encodeDsaParamsBer(final String algorithm, final byte[] p, final byte[] q, final byte[] g)
  {
    SequenceContainer seq;
    OIDContainer alg;
    OfContainer parms;
    try
    {
      seq = new SequenceContainer(0, true, 0);
      String algoName = algorithm;
      if (algoName == null)
      {
        algoName = "DSA";
      }
      alg = new OIDContainer(0, true, 0, algoName, 5);
      parms = new OfContainer(65536, true, 0, 12288, new IntegerContainer(0));
      addDsaIntegers(algorithm, p, q, g, parms);
    }
    catch (ASN_Exception e)
    {
      throw new InvalidAlgorithmParameterException(MessageUtils.appendMessage(e, MessageUtils.builder("Could not compute the DSA parameters BER. ("), ")"));
    }

    final ASN1Container[] cont =
    {
      seq, alg, parms, new EndContainer()
    };
    try
    {
      return ASN1.derEncode(cont);
    }
    catch (ASN_Exception e)
    {
      throw new InvalidAlgorithmParameterException(MessageUtils.appendMessage(e, MessageUtils.builder("Could not DER encode parameters: "), ")"));
    }
  }

  /** Encodes three components as an integer sequence and six components as X9.42 domain parameters. */
  public static byte[] encodeDomainComponents(final byte[][] params)
  {
    // An empty array yields null, which encodeDhParams turns into an absent parameter element.
    if (params.length == 0)
    {
      return null;
    }

    // Three-slot DH layout from decodeDhParams: p, g and an optional length. The length is read as
    // an int from params[2] and written only when positive, so a null slot or a zero value omits
    // it.
    if (params.length == 3)
    {
      try
      {
        final OfContainer parms = new OfContainer(65536, true, 0, 12288, new IntegerContainer(0));
        final IntegerContainer ic1 = new IntegerContainer(0, true, 0, params[0], 0, params[0].length, true);
        final IntegerContainer ic2 = new IntegerContainer(0, true, 0, params[1], 0, params[1].length, true);
        parms.addContainer(ic1);
        parms.addContainer(ic2);
        int ql = 0;
        if (params[2] != null)
        {
          ql = ByteUtil.bytesToInt(params[2]);
        }
        if (ql > 0)
        {
          parms.addContainer(new IntegerContainer(0, true, 0, ql));
        }
        final ASN1Container[] cont =
        {
          parms
        };
        return ASN1.derEncode(cont);
      }
      catch (ASN_Exception e)
      {
        throw new InvalidAlgorithmParameterException("Could not DER encode parameters: ");
      }
    }

    // Any length other than 0, 3 or 6 is rejected.
    if ((params.length != 6))
    {
      throw new InvalidAlgorithmParameterException("Could not DER encode parameters: : invalid data.");
    }

    // Six-slot X9.42 layout matching decodeX942DhParams: p, g, q, optional j in slot 3, and an
    // optional inner sequence holding the seed (slot 4) and counter (slot 5).
    try
    {
      final IntegerContainer ic1 = new IntegerContainer(0, true, 0, params[0], 0, params[0].length, true);
      final IntegerContainer ic2 = new IntegerContainer(0, true, 0, params[1], 0, params[1].length, true);
      final IntegerContainer ic3 = new IntegerContainer(0, true, 0, params[2], 0, params[2].length, true);
      final IntegerContainer ic4 = params[3] != null ?
        new IntegerContainer(65536, true, 0, params[3], 0, params[3].length, true) :
        new IntegerContainer(65536, false, 0, 0)
        ;

      final BitStringContainer bsc;
      final IntegerContainer ic5;
      final boolean exists;

      // exists decides whether the inner sequence is written; without a seed both the bit string
      // and the counter are marked absent.
      if (params[4] != null)
      {
        exists = true;
        bsc = new BitStringContainer(0, true, 0, params[4], 0, params[4].length);
        ic5 = params[5] != null ?
          new IntegerContainer(0, true, 0, params[5], 0, params[5].length, true) :
          new IntegerContainer(0, false, 0, 0)
          ;
      }
      else
      {
        exists = false;
        bsc = new BitStringContainer(0, false, 0, 0, 0, false);
        ic5 = new IntegerContainer(0, false, 0, 0);
      }

      final SequenceContainer sc1 = new SequenceContainer(65536, exists, 0);
      final SequenceContainer sc2 = new SequenceContainer(65536, true, 0);
      final EndContainer ec = new EndContainer();
      // ec appears twice, closing first the inner sequence sc1 and then the outer sequence sc2.
      final ASN1Container[] cont =
      {
        sc2, ic1, ic2, ic3, ic4, sc1, bsc, ic5, ec, ec
      };
      return ASN1.derEncode(cont);
    }
    catch (ASN_Exception e)
    {
      throw new InvalidAlgorithmParameterException(MessageUtils.builder("Could not DER encode parameters: ").append(e.getMessage()).toString());
    }
  }

  /**
   * Decodes either alternative of the curve-parameter CHOICE: a named-curve OID returns a
   * one-element array of the curve name's bytes, and explicit parameters return the 12-slot array
   * below. Containers for every alternative sit in one flat array; after decoding, dataPresent
   * tells which parts the input held.
   */
  public static byte[][] decodeECParams(final byte[] berEncoding, final int offset)
  {
    final ChoiceContainer curdecl = new ChoiceContainer(0);
    final SequenceContainer seqTop = new SequenceContainer(0);
    final IntegerContainer inttmp = new IntegerContainer(0);
    final SequenceContainer tmpSeq = new SequenceContainer(0);
    final OIDContainer alg = new OIDContainer(0, 5);
    final ChoiceContainer eadec = new ChoiceContainer(0);
    final IntegerContainer ecprime = new IntegerContainer(0);
    final SequenceContainer ecSeq = new SequenceContainer(0);
    final IntegerContainer tmp = new IntegerContainer(0);
    final OIDContainer ec2 = new OIDContainer(0, 5);
    final ChoiceContainer pointDec = new ChoiceContainer(0);
    final EncodedContainer bogus = new EncodedContainer(1280);
    final IntegerContainer ec2ic1 = new IntegerContainer(0);
    final SequenceContainer ec2sec = new SequenceContainer(0);
    final IntegerContainer ec2ic2 = new IntegerContainer(0);
    final IntegerContainer ec2ic3 = new IntegerContainer(0);
    final IntegerContainer ec2ic4 = new IntegerContainer(0);
    final SequenceContainer curve = new SequenceContainer(0);
    final OctetStringContainer a = new OctetStringContainer(0);
    final OctetStringContainer b = new OctetStringContainer(0);
    final BitStringContainer seed = new BitStringContainer(65536);
    final OctetStringContainer os = new OctetStringContainer(0);
    final IntegerContainer order = new IntegerContainer(0);
    final IntegerContainer co = new IntegerContainer(65536);
    final OIDContainer hash1 = new OIDContainer(65536);
    final OIDContainer curveName = new OIDContainer(0, 16);
    final EncodedContainer ec2field3 = new EncodedContainer(1280);
    final EndContainer endTop = new EndContainer();
    final ASN1Container[] cont =
    {
      curdecl, seqTop, inttmp, tmpSeq, alg, eadec, ecprime, ecSeq, ec2ic1, ec2, pointDec, bogus,
      tmp, ec2sec, ec2ic2, ec2ic3, ec2ic4, endTop, endTop, endTop, endTop, endTop, curve,
      a, b, seed, endTop, os, order, co, hash1, endTop, curveName, ec2field3, endTop
    };

    try
    {
      ASN1.berDecode(berEncoding, offset, cont);
    }
    catch (ASN_Exception e)
    {
      throw new InvalidAlgorithmParameterException(MessageUtils.builder("Could not read BER data: ").append(e.getMessage()).toString());
    }

    if (curveName.dataPresent)
    {
      if (curveName.transformation == null)
      {
        throw new InvalidAlgorithmParameterException("Could not read BER data: Unknown named curve.");
      }
      return new byte[][]
      {
        curveName.transformation.getBytes()
      };
    }

    /*
     * ECParameters ::= CHOICE {
     * 0 explicitParms ECParametersExplicit,
     * 1 namedCurve ECNamedCurveDomainParams
     * }
     * ECParametersExplicit ::= SEQUENCE {
     * 0 version INTEGER(1),
     * 1 field ECField,
     * 2 fieldID AlgorithmID -- ALG-DEF
     * { ANSI_ASN1.FieldIdentifier | RSADSI.PKCS1.FieldIdentifier},
     * 3 a OCTET STRING,
     * 4 b OCTET STRING,
     * 5 seed BIT STRING OPTIONAL,
     * 6 base OCTET STRING,
     * 7 order INTEGER,
     * 8 cofactor INTEGER OPTIONAL,
     * 9 hash AlgorithmID OPTIONAL,
     * 10 seedOptional BIT STRING OPTIONAL,
     * 11 hashOptional AlgorithmID OPTIONAL
     * }
     */
    final byte[][] ret = new byte[12][];

    // The version decides where seed and hash land: below 3 in slots 5 and 9, above 1 in slots 10
    // and 11. So version 1 fills only 5 and 9, version 2 fills both pairs, and version 3 or more
    // fills only 10 and 11.
    int version = 0;
    try
    {
      version = inttmp.getValueAsInt();
    }
    catch (ASN_Exception e)
    {
      throw new InvalidAlgorithmParameterException(MessageUtils.builder("Could not read BER data: ").append(e.getMessage()).toString());
    }

    final byte[] seedArr = seed.dataPresent ? ByteUtil.copy(seed.data, seed.dataOffset, seed.dataLen) : null;
    // The hash OID is reduced to a one-byte algorithm id, which encodeECComponents maps back with
    // toAlgorithmName.
    final byte[] hash1Arr = hash1.dataPresent ? new byte[]
    { ObjectIdentifiers.toAlgorithmId(hash1.transformation)
    } : null;

    // A set top bit in the first content byte means a negative two's-complement integer, and a
    // single zero byte is the value zero; both are rejected as curve orders.
    if (order.dataPresent && ((order.data[order.dataOffset] & (byte) 0x80) != 0))
    {
      throw new InvalidAlgorithmParameterException("Invalid EC curve parameters: order is negative.");
    }
    else if (order.dataPresent && (order.dataLen == 1) && (order.data[order.dataOffset] == 0))
    {
      throw new InvalidAlgorithmParameterException("Invalid EC curve parameters: order is zero.");
    }
    // The optional cofactor, when present, must fit an int and be at least 1.
    if (co.dataPresent)
    {
      try
      {
        final int cv = co.getValueAsInt();
        if (cv < 1)
        {
          throw new InvalidAlgorithmParameterException("Invalid EC curve parameters: invalid cofactor.");
        }
      }
      catch (ASN_Exception e)
      {
        throw new InvalidAlgorithmParameterException("Invalid EC curve parameters: cofactor is too big.");
      }
    }

    // Only the low eight bits of the version are kept.
    ret[0] = new byte[]
    { (byte) version
    };
    ret[3] = ByteUtil.extract(a.data, a.dataOffset, a.dataLen);
    ret[4] = ByteUtil.extract(b.data, b.dataOffset, b.dataLen);
    ret[5] = (version < 3) ? seedArr : null;
    ret[6] = ByteUtil.extract(os.data, os.dataOffset, os.dataLen);
    ret[7] = ByteUtil.extract(order.data, order.dataOffset, order.dataLen);
    ret[8] = co.dataPresent ? ByteUtil.extract(co.data, co.dataOffset, co.dataLen) : null;
    ret[9] = (version < 3) ? hash1Arr : null;
    ret[10] = (version > 1) ? seedArr : null;
    ret[11] = (version > 1) ? hash1Arr : null;

    // Slot 1 gets the field type code and slot 2 its data, in the form encodeECComponents expects.
    if (alg.transformation == null)
    {
      throw new InvalidAlgorithmParameterException("Unknown EC field type OID");
    }
    else if (alg.transformation.equals("ECPRIME"))
    {
      ret[1] = ByteUtil.intToBytes(4);
      ret[2] = ByteUtil.extract(ecprime.data, ecprime.dataOffset, ecprime.dataLen);
    }
    else if (alg.transformation.equals("EC2SET"))
    {
      // A second integer after the EC2SET OID selects code 1, packing both integers into 8 bytes.
      if (tmp.dataPresent)
      {
        ret[1] = ByteUtil.intToBytes(1);
        final byte[] tpparm = new byte[8];
        // Each integer is copied right-aligned into its four-byte slot, so it must be at most four
        // bytes long; a one-byte value 0xA3 lands at index 3.
        System.arraycopy(ec2ic1.data, ec2ic1.dataOffset, tpparm, 4 - ec2ic1.dataLen, ec2ic1.dataLen);
        System.arraycopy(tmp.data, tmp.dataOffset, tpparm, 8 - tmp.dataLen, tmp.dataLen);
        ret[2] = tpparm;
      }
      else if (ec2ic2.dataPresent)
      {
        // Three integers in the nested sequence select code 2, packing four right-aligned
        // four-byte integers into 16 bytes.
        ret[1] = ByteUtil.intToBytes(2);
        final byte[] ppparm = new byte[16];
        System.arraycopy(ec2ic1.data, ec2ic1.dataOffset, ppparm, 4 - ec2ic1.dataLen, ec2ic1.dataLen);
        System.arraycopy(ec2ic2.data, ec2ic2.dataOffset, ppparm, 8 - ec2ic2.dataLen, ec2ic2.dataLen);
        System.arraycopy(ec2ic3.data, ec2ic3.dataOffset, ppparm, 12 - ec2ic3.dataLen, ec2ic3.dataLen);
        System.arraycopy(ec2ic4.data, ec2ic4.dataOffset, ppparm, 16 - ec2ic4.dataLen, ec2ic4.dataLen);
        ret[2] = ppparm;
      }
      else
      {
        // Otherwise only the first integer is kept, under code 3.
        ret[1] = ByteUtil.intToBytes(3);
        ret[2] = ByteUtil.extract(ec2ic1.data, ec2ic1.dataOffset, ec2ic1.dataLen);
      }
    }

    return ret;
  }

  /**
   * Decodes DH parameters to [p, g, l], where l is the optional third integer and null when
   * absent. With isPublicKey the parameter sequence must be wrapped in SEQUENCE { OID, ... }; the
   * OID's value is not checked here.
   */
  public static byte[][] decodeDhParams(final byte[] berEncoding, final int offset, final boolean isPublicKey)
  {
    final SequenceContainer seq1 = new SequenceContainer(0);
    final OIDContainer oid = new OIDContainer(0, 4);
    final EndContainer end = new EndContainer();
    final SequenceContainer seq2 = new SequenceContainer(65536);

    final ASN1Container p = new IntegerContainer(0);
    final ASN1Container g = new IntegerContainer(0);
    final ASN1Container l = new IntegerContainer(65536);

    final ASN1Container[] cont = isPublicKey ? new ASN1Container[]
    { seq1, oid, seq2, p, g, l, end, end
    } : new ASN1Container[]
    { seq2, p, g, l, end
    };

    try
    {
      ASN1.berDecode(berEncoding, offset, cont);
    }
    catch (ASN_Exception e)
    {
      throw new InvalidAlgorithmParameterException(MessageUtils.builder("Could not read BER data: ").append(e.getMessage()).toString());
    }
    final byte[][] ret = new byte[3][];

    ret[0] = ByteUtil.extract(p.data, p.dataOffset, p.dataLen);
    ret[1] = ByteUtil.extract(g.data, g.dataOffset, g.dataLen);

    if (l.dataPresent)
    {
      ret[2] = ByteUtil.extract(l.data, l.dataOffset, l.dataLen);
    }
    else
    {
      ret[2] = null;
    }

    return ret;
  }

  /**
   * Decodes what encodeOaepParams writes, filling in defaults for absent parts: SHA1 for the hash,
   * MGF1 with SHA1 for mask generation, and SpecifiedParams with null label data when the label
   * sequence is absent.
   */
  public static OaepParams decodeOaepParams(final byte[] berEncoding, final int offset)
  {
    try
    {
      final SequenceContainer ebcSeq = new SequenceContainer(0, true, 0);
      final SequenceContainer hashSeq = new SequenceContainer(10616832, false, 0);
      final OIDContainer hashOc = new OIDContainer(0, true, 0, null, 11);
      final EncodedContainer hashEc = new EncodedContainer(130816, false, 5, null, 0, 0);
      final EndContainer hashEnd = new EndContainer();
      final SequenceContainer maskSeq = new SequenceContainer(10616833, false, 0);
      final OIDContainer maskOc = new OIDContainer(0, true, 0, null, 13);
      final SequenceContainer maskHashSeq = new SequenceContainer(0, true, 0);
      final OIDContainer maskHashOc = new OIDContainer(0, true, 0, null, 12);
      final EncodedContainer maskHashEc = new EncodedContainer(130816, false, 5, null, 0, 0);
      final EndContainer maskHashEnd = new EndContainer();
      final EndContainer maskEnd = new EndContainer();
      final SequenceContainer labelSeq = new SequenceContainer(10616834, false, 0);
      final OIDContainer labelOc = new OIDContainer(0, true, 0, null, 14);
      final OctetStringContainer labelDc = new OctetStringContainer(0, true, 0, null, 0, 0);
      final EndContainer labelEnd = new EndContainer();
      final EndContainer ebcEnd = new EndContainer();

      final ASN1Container[] cont =
      {
        ebcSeq, hashSeq, hashOc, hashEc, hashEnd, maskSeq, maskOc, maskHashSeq, maskHashOc,
        maskHashEc, maskHashEnd, maskEnd, labelSeq, labelOc, labelDc, labelEnd, ebcEnd
      };

      ASN1.berDecode(berEncoding, offset, cont);

      String hashAlgorithm, maskGenAlgorithm, maskHashAlgorithm, labelAlgorithm;
      hashAlgorithm = maskGenAlgorithm = maskHashAlgorithm = labelAlgorithm = null;
      byte[] labelData = null;

      hashAlgorithm = hashSeq.dataPresent ? hashOc.transformation : "SHA1";
      if (maskSeq.dataPresent)
      {
        maskGenAlgorithm = maskOc.transformation;
        maskHashAlgorithm = maskHashOc.transformation;
      }
      else
      {
        maskGenAlgorithm = "MGF1";
        maskHashAlgorithm = "SHA1";
      }

      if (labelSeq.dataPresent)
      {
        labelAlgorithm = labelOc.transformation;
        labelData = ByteUtil.copy(labelDc.data, labelDc.dataOffset, labelDc.dataLen);
      }
      else
      {
        labelAlgorithm = "SpecifiedParams";
        labelData = null;
      }

      return new OaepParams(hashAlgorithm, maskGenAlgorithm, maskHashAlgorithm,
        labelAlgorithm, labelData);
    }
    catch (ASN_Exception e)
    {
      throw new InvalidAlgorithmParameterException(MessageUtils.builder("Could not read BER data: ").append(e.getMessage()).toString());
    }
  }

  /**
   * Decodes X9.42 DH parameters to [p, g, q, j, seed, counter]. decodeOID plays the role of
   * isPublicKey: when true, the parameters are wrapped in SEQUENCE { OID, ... }. j and the seed
   * sequence are optional, and their slots are null when absent.
   */
  public static byte[][] decodeX942DhParams(final byte[] berEncoding, final int offset, final boolean decodeOID)
  {
    final SequenceContainer seq1 = new SequenceContainer(0);
    final OIDContainer oid = new OIDContainer(0, 4);
    final SequenceContainer seq2 = new SequenceContainer(0);
    final EndContainer end = new EndContainer();
    final SequenceContainer seq3 = new SequenceContainer(65536);

    final ASN1Container p = new IntegerContainer(0);
    final ASN1Container g = new IntegerContainer(0);
    final ASN1Container q = new IntegerContainer(0);
    final ASN1Container j = new IntegerContainer(65536);
    final ASN1Container seed = new BitStringContainer(0);
    final ASN1Container selCo = new IntegerContainer(0);

    final ASN1Container[] cont = decodeOID ? new ASN1Container[]
    { seq1, oid, seq2, p, g, q, j, seq3, seed, selCo, end, end, end
    } : new ASN1Container[]
    { seq2, p, g, q, j, seq3, seed, selCo, end, end
    };

    try
    {
      ASN1.berDecode(berEncoding, offset, cont);
    }
    catch (ASN_Exception e)
    {
      throw new InvalidAlgorithmParameterException(MessageUtils.builder("Could not read BER data: ").append(e.getMessage()).toString());
    }
    final byte[][] ret = new byte[6][];

    ret[0] = ByteUtil.extract(p.data, p.dataOffset, p.dataLen);
    ret[1] = ByteUtil.extract(g.data, g.dataOffset, g.dataLen);
    ret[2] = ByteUtil.extract(q.data, q.dataOffset, q.dataLen);
    ret[3] = j.dataPresent ? ByteUtil.extract(j.data, j.dataOffset, j.dataLen) : null;

    // A seed is returned only together with its counter; a seed without one is rejected.
    if (seed.dataPresent)
    {
      if (selCo.dataPresent)
      {
        ret[4] = ByteUtil.copy(seed.data, seed.dataOffset, seed.dataLen);
        ret[5] = ByteUtil.extract(selCo.data, selCo.dataOffset, selCo.dataLen);
      }
      else
      {
        throw new InvalidAlgorithmParameterException("counter must exist if seed also exists");
      }
    }
    else
    {
      ret[4] = null;
      ret[5] = null;
    }

    return ret;
  }
}
