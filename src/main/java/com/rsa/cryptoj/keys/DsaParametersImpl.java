/*
 * Holds DSA domain parameters, generates new ones through a module parameter generator, and
 * imports or exports them in plain, extended and two BER forms. Generation runs in a fixed order:
 * generateInit validates and stores the prime length, subprime length and digest, initialises the
 * generator and moves state to STATE_READY, and generate and generateReInit are rejected until
 * then. reinitGenerator is where the stored settings become generator input, and clone uses it
 * too. Import and export go through DomainParamsFactory and DomainParamsCodec, with domainParams
 * as the shared value they read and replace.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.jsafe.JSAFE_InputException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_Parameters;
import com.rsa.jsafe.JSAFE_Session;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import lombok.SneakyThrows;

import java.security.SecureRandom;

public final class DsaParametersImpl extends JSAFE_Parameters
{
  private static final String FORMAT_DSA_PARAMETERS          = "DSAParameters";
  private static final String FORMAT_DSA_PARAMETERS_BER      = "DSAParametersBER";
  private static final String FORMAT_DSA_PARAMETERS_X957_BER = "DSAParametersX957BER";
  private static final String FORMAT_DSA_PARAMETERS_EXTENDED = "DSAParametersExtended";

  private static final int STATE_READY = 2;
  private static final int STATE_INITIAL = 1;

  private AlgParamGenerator paramGenerator;
  private int state = STATE_INITIAL;
  private int primeLength;
  private int subprimeLength;
  private String digestName;

  /**
   * Looks the numeric id up through ObjectIdentifiers and throws for any id that has no digest
   * name, rather than returning null.
   */
  public static String getDigestName( int id)
  throws JSAFE_InvalidParameterException
  {
    String digAlg = ObjectIdentifiers.getDigestAlgorithm( id, null );
    if( digAlg == null)
      throw new JSAFE_InvalidParameterException("DSA Digest Algorithm must be an integer between 1-5");
    return digAlg;
  }

  /**
   * Accepts only (1024,160), (2048,224), (2048,256) and (3072,256); for example (2048,160) returns
   * false.
   */
  public static boolean isValidFipsSizePair( int pLen, int qLen)
  {
    if( pLen == 1024 && qLen == 160)
      return true;
    if( pLen == 2048 &&
        (qLen == 224 || qLen == 256))
      return true;
    if( pLen == 3072 &&
        qLen == 256)
      return true;
    return false;
  }

  /**
   * A null digest passes; SHA1 needs q of exactly 160 bits, SHA224 at most 224, and SHA256, SHA384
   * and SHA512 at most 256, while any other name fails.
   */
  static private boolean isValidDigestForQ( int qLen, String digAlg)
  {
    if( digAlg == null)
      return true;
    if("SHA1".equals( digAlg))
      return qLen == 160;
    if("SHA224".equals( digAlg))
      return qLen <= 224;
    if("SHA256".equals( digAlg))
      return qLen <= 256;
    if("SHA384".equals( digAlg))
      return qLen <= 256;
    if("SHA512".equals( digAlg))
      return qLen <= 256;
    return false;
  }

  /**
   * Checks run only in FIPS 140 mode; outside it every size and digest combination passes here.
   */
  static void checkFipsSizes( int pLen, int qLen, String digAlg)
  throws JSAFE_InvalidParameterException
  {
    if( FipsModuleLoader.isFips140Mode())
    {
      if( !isValidFipsSizePair( pLen, qLen))
        throw new JSAFE_InvalidParameterException(
          "Invalid sizes for FIPS 186 parameter gen: (pLen,qlen)"
          + " must be one of (1024,160), (2048,224),(2048,256) or (3072, 256)."
          );
      if( !isValidDigestForQ( qLen, digAlg))
        throw new JSAFE_InvalidParameterException(
          "Invalid digest for qLen. Digest must be one of: "
          + "SHA1, SHA224, SHA256, SHA384 and SHA512"
          + " and output len must be >= qLen."
          );
    }
  }

  /**
   * 160, 224 or 256 bits of q give SHA1, SHA224 or SHA256, and any other size throws.
   */
  public static String getDigestForQSize( int qLength)
  throws JSAFE_InvalidParameterException
  {
    String digAlg;
    if( qLength == 160)
      digAlg = "SHA1";
    else if(qLength == 224)
      digAlg = "SHA224";
    else if(qLength == 256)
      digAlg = "SHA256";
    else
      throw new JSAFE_InvalidParameterException(
          "primeQ size can only bw 160, 224 or 256 bits"
          );
    return digAlg;
  }

  DsaParametersImpl(
    CryptoModule module,
    DomainParams params,
    String       alg
    )
  {
    super( module, alg );
    domainParams = params;
    paramGenerator = cryptoModule.newAlgParamGenerator( getDefaultDeviceName() );
  }

  /**
   * The string argument is not read; this form starts with no domain parameters.
   */
  DsaParametersImpl(
    CryptoModule module,
    String       dummy,
    String       alg
    )
  {
    super( module, alg );
    paramGenerator = cryptoModule.newAlgParamGenerator( getDefaultDeviceName() );
  }

  /**
   * Reads the extended form, passing 6 as the expected element count before decoding as DSA;
   * decode failures become JSAFE_InputException carrying the cause's message.
   */
  private void parseParameters( byte[][] data )
  throws JSAFE_InputException
  {
    checkParameterDataLength(
      6,
      data
      );
    try
    {
      domainParams =
        DomainParamsFactory.decode(
          "DSA",
          data,
          cryptoModule.getKeyBuilder()
          );
    }
    catch (InvalidAlgorithmParameterException e)
    {
      throw new JSAFE_InputException(
        "Invalid DSA parameters: " + e.getMessage()
        );
    }
  }

  /**
   * BER-encodes the first three arrays of the plain DSA encoding under the given label; a null
   * label gives the default encoding.
   */
  private byte[] encodeParameters( String alg)
  throws JSAFE_UnimplementedException
  {
    byte[][] params = getParameterData();
    try
    {
      return DomainParamsCodec.encodeDsaParamsBer(
          alg,
          params[0],
          params[1],
          params[2]
        );
    }
    catch(InvalidAlgorithmParameterException e)
    {
      throw new JSAFE_UnimplementedException(e);
    }
  }

  @Override protected byte[] encodeDefaultAlgorithmID( )
  throws JSAFE_UnimplementedException
  {
    return encodeParameters((String)null);
  }

  @Override protected String getDefaultDeviceName()
  {
    return "DSA";
  }

  @Override public Object clone()
    throws CloneNotSupportedException
  {
    DsaParametersImpl result = (DsaParametersImpl)super.clone();
    // A new generator is assigned so the copy does not use the original's generator object. If the
    // original was ready, the copied lengths and digest initialise it, and a failure there
    // surfaces as CloneNotSupportedException.
    result.paramGenerator =
      cryptoModule.newAlgParamGenerator( getDefaultDeviceName() );
    if( result.state == STATE_READY)
    {
      try
      {
        result.reinitGenerator();
      }
      catch(JSAFE_InvalidParameterException e)
      {
        throw new CloneNotSupportedException( e.getMessage() );
      }
    }
    return result;
  }

  /**
   * Maps the prime size to a subprime size in three bands: 512 to 1024 bits gives 160, up to 2048
   * gives 224, and up to 4096 gives 256, so 3072 gives 256.
   */
  static int getQSizeForPSize( int primeSize)
  throws JSAFE_InvalidParameterException
  {
    if(primeSize < 512
    || primeSize > 4096 )
      throw new JSAFE_InvalidParameterException(
        "primeP size MUST be between 512 and 4096."
        );
    if(primeSize <= 1024)
      return 160;
    if(primeSize <= 2048)
      return 224;
    return 256;
  }

  @Override public void generate()
  throws JSAFE_InvalidUseException
  {
    if(state != STATE_READY)
      throw new JSAFE_InvalidUseException("Object not initialized.");
    // Each call replaces domainParams with a newly generated set.
    domainParams = (DomainParams)paramGenerator.generate();
  }

  /**
   * primeLength, subprimeLength and digestName must be set first; each call builds a new generator
   * and initialises it with a random object from createSecureRandom.
   */
  private void reinitGenerator()
  throws JSAFE_InvalidParameterException
  {
    AlgInputParams params = cryptoModule.newAlgInputParams();
    params.set( "primeLen" , primeLength );
    params.set( "subprimeLen" , subprimeLength );
    params.set( "digest", digestName );
    paramGenerator = cryptoModule.newAlgParamGenerator( getDefaultDeviceName() );
    paramGenerator.initGen( params, createSecureRandom() );
  }

  @SneakyThrows
  @Override public void generateInit( int[] genParams, SecureRandom random)
  {
    // A random object already set is kept
    if( this.random == null)
      this.random = random;
    if( genParams == null || genParams.length < 1)
      throw new JSAFE_InvalidParameterException(
        "Incorrect Number of DSA param gen parameters: expected at least 1 (primeLen). "
        );
    primeLength = genParams[0];
    int p_size = primeLength;
    // p must lie between 512 and 4096 bits and be a multiple of 64, so 1000 fails and 1024 passes.
    if(p_size < 512
        || p_size > 4096
        || p_size % 64 != 0)
      throw new JSAFE_InvalidParameterException(
          "Invalid DSA prime size. Should be between 512 and 4096"
          + " and a multiple of 64 bits."
          );
    // With one element, q and the digest come from p, so {2048} gives q 224 and SHA224. With two,
    // q is taken as given and must be 160, 224 or 256 to get a digest. With three or more, the
    // third element is a digest id and getDigestForQSize does not limit q.
    if(genParams.length == 1)
    {
      subprimeLength = getQSizeForPSize( primeLength );
      digestName = getDigestForQSize( subprimeLength );
    }
    else
    {
      if(genParams.length == 2)
      {
        subprimeLength = genParams[1];
        digestName = getDigestForQSize( subprimeLength );
      }
      else
      {
        subprimeLength = genParams[1];
        digestName = getDigestName( genParams[2] );
      }
    }
    checkFipsSizes( primeLength, subprimeLength, digestName );
    reinitGenerator();
    // state becomes STATE_READY only after every check passes and a random object is present.
    if( this.random == null)
      throw new JSAFE_InvalidParameterException(
         "DSA Parameter generation needs a random number generating object."
        );
    state = STATE_READY;
  }

  /**
   * The sessions argument is not used; the call goes to the two-argument form.
   */
  @Override public void generateInit(
    int[]         ints,
    SecureRandom randomObject,
    JSAFE_Session[] sessions
    )
  {
    generateInit( ints, randomObject );
  }

  @Override public void generateReInit()
  throws JSAFE_InvalidUseException
  {
    if( state != STATE_READY )
      throw new JSAFE_InvalidUseException(
        "Cannot reinitialize, object not initialized."
        );
    // Rebuilds the generator from the stored settings and reports a parameter failure as
    // JSAFE_InvalidUseException.
    try
    {
      reinitGenerator();
    }
    catch(JSAFE_InvalidParameterException e)
    {
      throw new JSAFE_InvalidUseException( e.getMessage() );
    }
  }

  @Override public byte[][] getParameterData( )
  {
    // When no parameters are held, an empty array is returned instead of an encoding.
    if(domainParams == null)
    {
      byte[][] params = new byte[0][];
      return params;
    }
    byte[][] dsaParams =
      DomainParamsFactory.encode( "DSA", domainParams );
    return dsaParams;
  }

  private byte[][] getExtendedParameterData( )
  {
    if(domainParams == null)
    {
      byte[][] params = new byte[0][];
      return params;
    }
    // The extended format string is passed as the encoding name, giving the layout that
    // setParameterData routes to parseParameters.
    byte[][] dsaParams = DomainParamsFactory.encode(
      FORMAT_DSA_PARAMETERS_EXTENDED,
      domainParams
      );
    return dsaParams;
  }

  @Override public byte[][] getParameterData(String alg)
  throws JSAFE_UnimplementedException
  {
    byte[][] data;
    // The BER format uses the default null label and X957 BER uses DSAX957; both give an empty
    // array when no parameters are held, and unknown names throw.
    if(FORMAT_DSA_PARAMETERS.equals(alg))
      data = getParameterData();
    else if(FORMAT_DSA_PARAMETERS_BER.equals(alg))
    {
      if(domainParams == null)
        data = new byte[0][];
      else
        data = new byte[][] { encodeDefaultAlgorithmID() };
    }
    else if (FORMAT_DSA_PARAMETERS_X957_BER.equals(alg))
    {
      if(domainParams == null)
       data = new byte[0][];
      else
        data = new byte[][] { encodeParameters("DSAX957") };
    }
    else if (FORMAT_DSA_PARAMETERS_EXTENDED.equals(alg))
    {
      data = getExtendedParameterData();
    }
    else
      throw new JSAFE_UnimplementedException("Unknown format");
    return data;
  }

  @Override public String[] getSupportedGetFormats()
  {
    String[] formats;
    // Nothing can be read until parameters are generated or set.
    if(domainParams == null)
      formats = new String[0];
    else
      formats = new String[] { FORMAT_DSA_PARAMETERS,
                               FORMAT_DSA_PARAMETERS_EXTENDED,
                               FORMAT_DSA_PARAMETERS_BER,
                               FORMAT_DSA_PARAMETERS_X957_BER
                             };
    return formats;
  }

  @Override public String[] getSupportedSetFormats()
  {
    return new String[] { FORMAT_DSA_PARAMETERS,
                          FORMAT_DSA_PARAMETERS_EXTENDED,
                          FORMAT_DSA_PARAMETERS_BER,
                          FORMAT_DSA_PARAMETERS_X957_BER
                          };
  }

  @Override public void setParameterData( byte[][] data )
  throws JSAFE_InputException
  {
    // The plain form passes 3 as the expected element count and decodes through the module's key
    // builder, wrapping decode errors as JSAFE_InputException.
    checkParameterDataLength(
      3,
      data
      );
    try
    {
      domainParams =
        DomainParamsFactory.decode(
        "DSA",
        data,
        cryptoModule.getKeyBuilder()
        );
    }
    catch (InvalidAlgorithmParameterException e)
    {
      throw new JSAFE_InputException( e );
    }
  }

  @Override public void setParameterData(String alg, byte[][] data)
  throws JSAFE_InputException, JSAFE_UnimplementedException
  {
    // Both BER variants share loadParameterBER.
    if(FORMAT_DSA_PARAMETERS.equals(alg))
      setParameterData(data);
    else if (FORMAT_DSA_PARAMETERS_EXTENDED.equals(alg))
      parseParameters(data);
    else if ( FORMAT_DSA_PARAMETERS_BER.equals(alg)
              || FORMAT_DSA_PARAMETERS_X957_BER.equals(alg) )
      loadParameterBER( data );
    else
      throw new JSAFE_UnimplementedException("Unimplemented DSA parameter format.");
  }
}
