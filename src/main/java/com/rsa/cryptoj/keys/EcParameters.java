package com.rsa.cryptoj.keys;

import support.text.format.util.MessageUtils;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.ncm.ccme.CCMEException;
import com.rsa.jsafe.JSAFE_InputException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_Parameters;
import com.rsa.jsafe.JSAFE_Session;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.security.SecureRandom;

/**
 * Object which holds the EC parameters.
 * 
 * Generation of parameters is not supported.
 */

public final class EcParameters extends JSAFE_Parameters
{

  public static final String GENERATION_NOT_SUPPORTED_MESSAGE =
    "Generation not supported for algorithm EC.";


  private static final String ALGORITHM_NAME = "EC";

  // Parameter formats.
  private static final String FORMAT_PARAMETERS =
    "ECParameters"; 
  private static final String FORMAT_PARAMETERS_EXTENDED =
    "ECParametersExtended";
  private static final String FORMAT_PARAMETERS_BER =
    "ECParametersBER";


  /**
   * Create the parameters with a given cryptoModule
   */
  EcParameters (CryptoModule module)
  {
    super (module, ALGORITHM_NAME);
  }

  /**
   * Create the parameters with a cryptoModule and parameters.
   */
  EcParameters (CryptoModule module, DomainParams params,
                                     String algName)
  {
    // The algorithm name passed to the constructor is ignored; the object always reports EC.
    super (module, ALGORITHM_NAME);
    this.domainParams = params;
  }

  /**
   * Create the parameters with a cryptoModule and curve array.
   * 
   * @throws JSAFE_InvalidParameterException
   */
  EcParameters (CryptoModule cryptoModule, int[] curveSpec) throws JSAFE_InvalidParameterException
  {
    super (cryptoModule, ALGORITHM_NAME);
    try
    {
      loadCurve(curveSpec);
    }
    catch (CCMEException exc)
    {
      // Error code 10008 is turned into an invalid-parameter exception; any other CCMEException is
      // rethrown unchanged.
      if (exc.getErrorCode() == 10008)
      {
        throw new JSAFE_InvalidParameterException("Invalid EC parameter.");
      }
      throw(exc);
    }
  }
  
  /**
   * Helper method to load a curve from a integer array.
   * 
   * @param c curve spec (not param)
   * @throws JSAFE_InvalidParameterException
   */
  private void loadCurve(int[] c) throws JSAFE_InvalidParameterException
  {
    // An empty spec leaves domainParams unset and does not fail; any length other than 0 or 2 is rejected.
    if (c.length == 0)
    {
        return; // nothing to do.
    }
    else if (c.length != 2)
    {
        throw new JSAFE_InvalidParameterException (
        "Incorrect number of parameters: expected two.");
    }
    StringBuilder curveName = new StringBuilder();
    String letter;
    // Maps c[0] to a curve family letter: 0 gives P, 1 gives B and 2 gives K. The size in c[1] is
    // appended, so {0, 256} becomes "P256".
    switch(c[0])
    {
      case 1:
        letter = "B";
        break;
      case 2:
        letter = "K";
        break;
      case 0:
        letter = "P";
        break;
      default:
        throw new JSAFE_InvalidParameterException (
          "Incorrect curve type.");
    }
    curveName.append(letter).append(c[1]);
    try
    {
      // Here this.cryptoModule means the module field, not the parameter c that holds the spec.
      domainParams = this.cryptoModule.getKeyBuilder().newECParams(curveName.toString());
    }
    catch (InvalidAlgorithmParameterException inv)
    {
      throw new JSAFE_InvalidParameterException("Invalid EC parameter.");
    }
  }
  
  /**
   * Helper method to set the algorithm parameters from their component arrays.
   */
  private void decodeParameters (byte[][] baParams)
    throws JSAFE_InputException
  {
    try
    {
      domainParams =
        DomainParamsFactory.decode(ALGORITHM_NAME, baParams, cryptoModule.getKeyBuilder());
    }
    catch (InvalidAlgorithmParameterException e)
    {
      throw new JSAFE_InputException(e);
    }
  }

  /**
   * Get BER encoding of parameters.
   * @throws JSAFE_UnimplementedException
   */
  @Override
  protected byte[] encodeDefaultAlgorithmID()
    throws JSAFE_UnimplementedException
  {
    try
    {
      return DomainParamsCodec.encodeECParams((ECParams) domainParams);
    }
    catch (InvalidAlgorithmParameterException ex)
    {
        throw new JSAFE_UnimplementedException(ex.getMessage());
    }
  }

  /**
   * Return the algorithm name.
   */
  @Override
  protected String getDefaultDeviceName()
  {
    return ALGORITHM_NAME;
  }

  // Parameter generation not supported.

  public void generate ()
    throws JSAFE_InvalidUseException
  {
    throw new JSAFE_InvalidUseException (
      GENERATION_NOT_SUPPORTED_MESSAGE);
  }

  public void generateInit(int[] paramSpecs, SecureRandom random)
    throws JSAFE_InvalidParameterException
  {
    throw new JSAFE_InvalidParameterException (
      GENERATION_NOT_SUPPORTED_MESSAGE);
  }
  public void generateInit(int[] paramSpecs, SecureRandom random,
                       JSAFE_Session[] sessions)
    throws JSAFE_InvalidParameterException
  {
    // The spec is cloned before the call, and the call always throws because generation is
    // unsupported.
    generateInit((int[])paramSpecs.clone(), random);
  }

  public void generateReInit ()
    throws JSAFE_InvalidUseException
  {
    throw new JSAFE_InvalidUseException (
      GENERATION_NOT_SUPPORTED_MESSAGE);
  }


  /**
   * Return the parameters in the ECParameters format.
   */
  public byte[][] getParameterData()
  {  
    // An empty array means no parameters have been set yet.
    if (domainParams == null)
    {
      return new byte[0][];
    }
    return DomainParamsFactory.encode (ALGORITHM_NAME, domainParams);
  }

  /**
   * Return parameters in the specified format.
   */
  public byte[][] getParameterData(String format)
    throws JSAFE_UnimplementedException
  {
    if (FORMAT_PARAMETERS.equals(format))
    {
      return getParameterData();
    }
    else if (FORMAT_PARAMETERS_EXTENDED.equals(format))
    {
      if (domainParams == null)
      {
        return new byte[0][];
      }
      else
      {
        return DomainParamsFactory.encode("ECParametersExtended", domainParams);
      }
    }
    else if (FORMAT_PARAMETERS_BER.equals(format))
    {
      if (domainParams == null)
      {
      return new byte[0][];
      }
      else
      {
      byte[][] baResult = {encodeDefaultAlgorithmID()};
      return baResult;
      }
    }
    else
    {
      throw new JSAFE_UnimplementedException (
        MessageUtils.concat("Unsupported format: ", format));
    }
  }

  /**
   * Get formats supported by this object.
   */
  public String[] getSupportedGetFormats ()
  {
    if (domainParams == null)
    {
      return new String[0];
    }
    String[] result =
    {
      FORMAT_PARAMETERS,
      FORMAT_PARAMETERS_BER,
      FORMAT_PARAMETERS_EXTENDED,
    };
    return result;
  }
  
  /**
   * Get formats supported by this object.
   */
  public String[] getSupportedSetFormats ()
  {
    String[] result =
      {
        FORMAT_PARAMETERS,
        FORMAT_PARAMETERS_BER,
        FORMAT_PARAMETERS_EXTENDED,
      };
    return result;
  }
  /**
   * Set the parameters from the ECParameters format.
   * @throws JSAFE_InputException 
   */
  @Override
  public void setParameterData(byte[][] paramData) throws JSAFE_InputException
  {
    // The count check checkParameterDataLength(9, ...) runs before decoding; the extended format below checks against 12
    // instead.
    checkParameterDataLength (9, paramData);
    decodeParameters(paramData);
  }

  /**
   * Set the parameters from a supported format.
   *
   * @throws JSAFE_InputException
   */
  public void setParameterData(String format, byte[][] paramData)
    throws JSAFE_InputException, JSAFE_UnimplementedException
  {
    if (FORMAT_PARAMETERS.equals(format))
    {
      // Parameters.
      setParameterData(paramData);
    }
    else if (FORMAT_PARAMETERS_BER.equals(format))
    {
      // BER input goes to the base-class loadParameterBER(byte[][]) rather than to decodeParameters.
      loadParameterBER(paramData);
    }
    else if (FORMAT_PARAMETERS_EXTENDED.equals(format))
    {
      checkParameterDataLength (12, paramData);
      decodeParameters(paramData);
    }
    else
    {
      throw new JSAFE_UnimplementedException ("Unimplemented EC parameter format. ");
    }
  }
  
}
