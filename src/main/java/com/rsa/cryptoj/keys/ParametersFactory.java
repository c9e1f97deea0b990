/*
 * Chooses and constructs the JSAFE_Parameters implementation for DH, DSA or EC, either from
 * existing domain parameters or from a transformation string. Unsupported inputs end in
 * JSAFE_UnimplementedException.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.PQGParams;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_Parameters;
import com.rsa.jsafe.JSAFE_UnimplementedException;

public class ParametersFactory {

   private static final String UNSUPPORTED_ALGORITHM_MESSAGE = "Algorithm not supported:";

   public static JSAFE_Parameters createFromDomain(final DomainParams domainParams, final CryptoModule module,
         final String algorithm) throws JSAFE_UnimplementedException {
      // DH parameters with a Q value get the name DH on a native device and X942DH otherwise,
      // ignoring the algorithm argument; without Q they fall through to the later checks.
      if (domainParams instanceof DHParams && ((DHParams)domainParams).getQ() != null) {
         final String type = module.getDeviceType();
         return (JSAFE_Parameters)(type.equals(Device.NATIVE) ?
               new DhParameters(module, domainParams, "DH") :
               new DhParameters(module, domainParams, "X942DH"));
      } else if (domainParams instanceof PQGParams && AlgorithmNameUtil.matchesName(algorithm, "DSA")) {
         return new DsaParametersImpl(module, domainParams, algorithm);
      } else if (domainParams instanceof PQGParams && AlgorithmNameUtil.matchesName(algorithm, "DH")) {
         return new DhParameters(module, domainParams, algorithm);
      } else if (domainParams instanceof ECParams) {
         return new EcParameters(module, domainParams, algorithm);
      } else {
         throw new JSAFE_UnimplementedException("Algorithm not supported:" + algorithm);
      }
   }

   public static JSAFE_Parameters createFromTransformation(final String transformation, final String algorithmType, final CryptoModule module)
         throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException {
      final String[] algades = ParamStrings.splitOnSlash(transformation);
      // Anything other than exactly one slash-separated part is rejected.
      if (algades.length != 1) {
         throw new JSAFE_UnimplementedException("Invalid transformation.");
      } else if (!algades[0].equals("EC") && !algades[0].equals("ECPRIME") && !algades[0].equals("EC2SET") && !algades[0].equals("EC2SETGN")
            && !algades[0].equals("EC2SETTP") && !algades[0].equals("EC2SETPP")) {
         if (AlgorithmNameUtil.matchesName(algades[0], "EC")) {
            try {
               return new EcParameters(module, ParamStrings.parseIntArray(algades[0]));
            } catch (final InvalidAlgorithmParameterException e) {
               throw new JSAFE_InvalidParameterException(e);
            }
         } else if (!transformation.equals("DH") && !transformation.equals("X942DH")) {
            if (!transformation.equals("DSA")) {
               throw new JSAFE_UnimplementedException("Algorithm not supported:" + transformation);
            } else {
               return new DsaParametersImpl(module, algorithmType, transformation);
            }
         } else {
            return new DhParameters(module, transformation);
         }
      } else {
         return new EcParameters(module);
      }
   }
}
